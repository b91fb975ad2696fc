/*
 * Runs one of many small callbacks chosen by an integer kind, using a target object and an
 * optional argument. run() switches on kind, casts both fields to the types that case expects, and
 * performs one action. The actions include copying streams, delivering fonts and Flutter channel
 * replies, binding and dispatching scheduler clients, forwarding player, cache and download calls,
 * wiring back-press handling, chaining a serial executor and polling a Tika total counter. Both
 * fields are set once in a constructor and never change, so a runner can be reused, but a kind
 * paired with the wrong object types fails with ClassCastException only when run() executes.
 */
package app.callbacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.media3.ui.PlayerView;

import channel.ChannelResult;

import kotlin.jvm.internal.Intrinsics;

import com.example.peekpili.exoplayer.ExoPlayerManager;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalListeners;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.ListenableFuture;
import com.peekpili.thunder.ThunderPlugin;
import com.xunlei.downloadlib.XLTaskHelper;
import com.xunlei.downloadlib.parameter.GetTaskId;

import connectivity.ConnectivityHandler;

import core.Handle;

import executors.SerialExecutor;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.tika.embedder.ExternalEmbedder;
import org.apache.tika.parser.external.ExternalParser;
import org.apache.tika.pipes.async.AsyncProcessor;
import org.apache.tika.pipes.pipesiterator.TotalCountResult;
import org.apache.tika.pipes.pipesiterator.TotalCounter;

import scheduler.Binding;
import scheduler.Client;
import scheduler.Registry;
import scheduler.TaskQueue;

public final class CallbackRunner implements Runnable {
    /** Selects which action {@link #run()} performs with {@link #target} and {@link #argument}. */
    public final int kind;
    /**
     * The main object the action works on. Its required type depends on kind, and nothing checks
     * it before run() casts it.
     */
    public final Object target;
    public final Object argument;

    /**
     * Stores the three values without checking them, so type mismatches surface only inside run().
     */
    public CallbackRunner(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int taskKind = this.kind;
        switch (taskKind) {
            case 0:
                try {
                    // Copies until the input stream ends. An IOException is printed to standard
                    // output and dropped, and neither stream is closed here.
                    IOUtils.copy((InputStream) this.target, (OutputStream) this.argument);
                } catch (IOException e) {
                    System.out.println("ERROR: " + e.getMessage());
                }
                return;
            case 1:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                return;
            case 2:
                ChannelResult channelResult = (ChannelResult) this.target;
                Object value = this.argument;
                ((MethodChannel.Result) channelResult.delegate).success(value);
                return;
            case 3:
                ChannelResult errorResult = (ChannelResult) this.target;
                Throwable throwable = (Throwable) this.argument;
                String message = throwable.getMessage();
                // A throwable with no message, such as a bare new NullPointerException(), falls
                // back to its simple class name "NullPointerException", so the error reply always
                // carries non-null text.
                if (message == null) {
                    message = throwable.getClass().getSimpleName();
                }
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                throwable.printStackTrace(printWriter);
                // Flushes so that everything printed is in the StringWriter before it is read back
                // as the stack-trace string.
                printWriter.flush();
                String stackTrace = stringWriter.toString();
                Intrinsics.checkNotNullExpressionValue(stackTrace, "toString(...)");
                // Sends the fixed code "JAR_ERROR" with the message and the full stack trace as
                // the error details.
                errorResult.error("JAR_ERROR", message, stackTrace);
                return;
            case 4:
                ((ChannelResult) this.target).success((Map) this.argument);
                return;
            case 5:
                ThunderPlugin.deliverResult((MethodChannel.Result) this.target, (ArrayList) this.argument);
                return;
            case 6:
                Client boundClient = (Client) this.target;
                Binding newBinding = (Binding) this.argument;
                // The binding's setup runs before the binding is stored on the client and before
                // onBound fires, so onBound already sees the new binding in place.
                newBinding.setup.run();
                boundClient.binding = newBinding;
                boundClient.onBound.run();
                return;
            case 7:
                Registry registry = (Registry) this.target;
                Client client = (Client) this.argument;
                // Every set and map change and every dispatch below happens under the registry's
                // monitor, so they form one step for anything else that synchronizes on the
                // registry.
                synchronized (registry) {
                    // The copy is taken before the client is added to active. The loop at the end
                    // therefore covers only clients that were already active, and the new client
                    // is dispatched once, by itself.
                    HashSet snapshot = new HashSet((HashSet) registry.active);
                    ((HashSet) registry.pending).remove(client);
                    ((HashSet) registry.active).add(client);
                    Binding binding = client.binding;
                    Handle handle = binding == null ? null : binding.handle;
                    // The client's key entry is dropped from byKey when it has no binding handle
                    // or when that handle's queue is not active. A binding whose key is null skips
                    // the removal.
                    if (handle == null || !((TaskQueue) handle.queue).isActive()) {
                        Binding currentBinding = client.binding;
                        if ((currentBinding != null ? currentBinding.key() : null) != null) {
                            HashMap byKey = (HashMap) registry.byKey;
                            Binding keyBinding = client.binding;
                            byKey.remove(keyBinding != null ? keyBinding.key() : null);
                        }
                    }
                    // The new client is dispatched first, then each client from the earlier
                    // snapshot.
                    registry.dispatch(client);
                    Iterator it = snapshot.iterator();
                    while (it.hasNext()) {
                        registry.dispatch((Client) it.next());
                    }
                }
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                return;
            case 15:
                return;
            case 16:
                return;
            case 17:
                ExoPlayerManager.dispatchEvent((ExoPlayerManager) this.target, (Map) this.argument);
                return;
            case 18:
                ExoPlayerManager.retry((ExoPlayerManager) this.target, (String) this.argument);
                return;
            case 19:
                ((RemovalListener) this.target).onRemoval((RemovalNotification) this.argument);
                return;
            case 20:
                XLTaskHelper.deleteTaskFiles((XLTaskHelper) this.target, (GetTaskId) this.argument);
                return;
            case 21:
                ComponentActivity hostActivity = (ComponentActivity) this.target;
                OnBackPressedDispatcher activityCallback = (OnBackPressedDispatcher) this.argument;
                // Adds a lifecycle observer instead of wiring the dispatcher now. The back-invoked
                // dispatcher is attached only when ON_CREATE arrives, and all other events are
                // ignored. The observer stays registered after this call.
                hostActivity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                    if (event == Lifecycle.Event.ON_CREATE) {
                        activityCallback.setOnBackInvokedDispatcher(hostActivity.getOnBackInvokedDispatcher());
                    }
                });
                return;
            case 22:
                ConnectivityHandler connectivityHandler = (ConnectivityHandler) this.target;
                ArrayList list = (ArrayList) this.argument;
                // Pushes the list as a single event to the connectivity handler's event sink.
                connectivityHandler.sink.success(list);
                return;
            case 23:
                SerialExecutor executor = (SerialExecutor) this.target;
                Runnable runnable = (Runnable) this.argument;
                // The finally block schedules the next queued task even when this runnable throws.
                // The exception still propagates to the caller.
                try {
                    runnable.run();
                    return;
                } finally {
                    executor.scheduleNext();
                }
            case 24:
                // Feeds the input stream into the process's standard input. An IOException is
                // dropped, and neither stream is closed here.
                OutputStream processInput = ((Process) this.argument).getOutputStream();
                try {
                    IOUtils.copy((InputStream) this.target, processInput);
                } catch (IOException ignored) {
                }
                return;
            default:
                // Any kind above 24, or negative, lands here. It starts counting, then rechecks
                // the status every 500 ms until it leaves NOT_COMPLETED. An interrupt ends the
                // wait early without waiting for the count.
                TotalCounter totalCounter = (TotalCounter) this.argument;
                totalCounter.startTotalCount();
                TotalCountResult.STATUS status = totalCounter.getTotalCount().getStatus();
                while (status == TotalCountResult.STATUS.NOT_COMPLETED) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    status = totalCounter.getTotalCount().getStatus();
                }
                return;
        }
    }

    /**
     * Builds a kind-24 runner. The parameter order is reversed from the fields: the process is
     * stored in argument and the stream in target.
     */
    public CallbackRunner(Process process, InputStream inputStream) {
        this.kind = 24;
        this.argument = process;
        this.target = inputStream;
    }
}
