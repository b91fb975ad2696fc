/*
 * Runs one of many small actions on a single target object, chosen by an integer kind. run() casts
 * the target to the type that case expects, and many cases read or reset state kept on that
 * target, such as a settler's posted flag, a task queue's pending list, process lifecycle counters
 * or a deferred task slot. Cases cover UI settling and layout, channel and event replies,
 * notification refresh, activity restart and recreation, process lifecycle events, emoji font
 * loading, stream draining and engine prefetch. Any kind not matched treats the target as a View
 * and shows the soft keyboard for it.
 */
package app.tasks;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import recreation.ActivityRecreator;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.customview.widget.ViewDragHelper;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import processlifecycle.ProcessLifecycleOwner;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import channel.ChannelResult;

import com.example.peekpili.MainActivity;
import com.google.android.material.carousel.CarouselLayoutManager;
import sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.ryanheise.audioservice.AudioService;

import components.DeferredRunner;
import components.Refresher;

import connectivity.ConnectivityHandler;

import controllers.Controller;
import controllers.ControllerHolder;

import core.EmojiRepository;

import emoji.FontMetadataLoader;

import endicon.DropdownToggle;
import endicon.IconToggle;

import engine.EngineLoader;

import fontdata.FontReader;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

import loaders.LoaderCallback;

import mediakit.GlobalRefDeleter;

import messages.ToastHolder;

import network.NetworkTypes;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.tika.parser.external.ExternalParser;

import queue.QueuedTask;

import scheduler.TaskQueue;

import timepicker.RadialViewGroup;

import typeface.TypefaceFactory;

import utils.ResourceUtils;

import views.ViewRef;

public final class TaskRunner implements Runnable {
    /** Selects which action {@link #run()} performs on {@link #target}. */
    public final int kind;
    /**
     * The only operand. Its required type depends on kind, and a mismatch fails with
     * ClassCastException when run() casts it.
     */
    public final Object target;

    public TaskRunner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int taskKind = this.kind;
        ComponentName componentName = null;
        switch (taskKind) {
            case 0:
                SideSheetSettler settler = (SideSheetSettler) this.target;
                // Clears the posted flag first, so a new settling step can be posted while this
                // one is running.
                settler.posted = false;
                SideSheetBehavior behavior = (SideSheetBehavior) settler.behavior;
                ViewDragHelper dragHelper = behavior.viewDragHelper;
                // Once the drag helper is absent or has finished settling, the behavior moves to
                // the settler's target state, but only while the state is 2. If settling is still
                // in progress, the settler is asked to continue toward the same target state.
                if (dragHelper == null || !dragHelper.continueSettling(true)) {
                    if (behavior.state == 2) {
                        behavior.setStateInternal(settler.targetState);
                        return;
                    }
                    return;
                }
                settler.continueSettling(settler.targetState);
                return;
            case 1:
                ((IconToggle) this.target).animateIcon(true);
                return;
            case 2:
                DropdownToggle dropdown = (DropdownToggle) this.target;
                // The popup state is read once and used for both the icon and the stored flag, so
                // the two always agree.
                boolean popupShowing = dropdown.textView.isPopupShowing();
                dropdown.updateIcon(popupShowing);
                dropdown.popupShown = popupShowing;
                return;
            case 3:
                ((TextInputLayout) this.target).getEditText().requestLayout();
                return;
            case 4:
                ((MethodChannel.Result) ((ChannelResult) this.target).delegate).notImplemented();
                return;
            case 5:
                // When no toast is held, nothing is shown.
                Toast toast = (Toast) ((ToastHolder) this.target).toast;
                if (toast != null) {
                    toast.show();
                    return;
                }
                return;
            case 6:
                GlobalRefDeleter deleter = (GlobalRefDeleter) this.target;
                try {
                    // Calls the stored static method with a null receiver and passes the saved
                    // reference. Success is logged. Any Throwable, including a reflection failure,
                    // is printed and dropped.
                    deleter.deleteMethod.invoke(null, deleter.reference);
                    Log.i("media_kit", "com.alexmercerind.mediakitandroidhelper.MediaKitAndroidHelper.deleteGlobalObjectRef: " + deleter.reference);
                    return;
                } catch (Throwable error) {
                    error.printStackTrace();
                    return;
                }
            case 7:
                AudioService audioService = (AudioService) this.target;
                // Refreshes the notification only after it has been created. Posting again under
                // the same fixed id replaces the shown notification rather than adding another
                // one.
                if (audioService.notificationCreated) {
                    ((NotificationManager) audioService.getSystemService("notification")).notify(1124, audioService.buildNotification());
                    return;
                }
                return;
            case 8:
                View detachedView = ((ViewRef) this.target).view;
                ViewParent parent = detachedView.getParent();
                // Detaches the view only when its parent is a ViewGroup. A null or other parent
                // leaves it where it is.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(detachedView);
                    return;
                }
                return;
            case 9:
                Controller controller = ((ControllerHolder) this.target).controller;
                // Runs the controller only when it reports ready. Otherwise this run does nothing
                // and does not retry.
                if (controller.isReady()) {
                    controller.execute();
                    return;
                }
                return;
            case 10:
                TaskQueue taskQueue = (TaskQueue) this.target;
                ArrayList pendingTasks = taskQueue.pendingTasks;
                // Tasks run in order from the head. Each is removed only after it runs, and the
                // loop stops as soon as a blocker is set, so a task that sets the blocker is still
                // removed and the rest wait.
                while (!pendingTasks.isEmpty() && taskQueue.blocker == null) {
                    ((QueuedTask) pendingTasks.get(0)).action.run();
                    pendingTasks.remove(0);
                }
                return;
            case 11:
                MainActivity mainActivity = (MainActivity) this.target;
                // Uses the component of the package's launch intent. When there is no launch
                // intent, componentName stays null.
                Intent launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage(mainActivity.getPackageName());
                if (launchIntentForPackage != null) {
                    componentName = launchIntentForPackage.getComponent();
                }
                mainActivity.startActivity(Intent.makeRestartActivityTask(componentName));
                // Ends the process right after asking to restart the launch task, so this run
                // never returns normally.
                Runtime.getRuntime().exit(0);
                return;
            case 12:
                Activity activity = (Activity) this.target;
                // An activity that is already finishing is left alone.
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRecreator.mainHandler;
                    Method method = ActivityRecreator.requestRelaunchActivityMethod;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // API 28 and up always uses the plain recreate().
                    if (sdkInt >= 28) {
                        activity.recreate();
                        return;
                    }
                    // On API 26 and 27, a missing relaunch method falls back to recreate().
                    if ((sdkInt == 26 || sdkInt == 27) && method == null) {
                        activity.recreate();
                        return;
                    }
                    // When neither ActivityRecreator performStopActivity method is set, recreate()
                    // is used.
                    if (ActivityRecreator.performStopActivity2ParamsMethod == null && ActivityRecreator.performStopActivity3ParamsMethod == null) {
                        activity.recreate();
                        return;
                    }
                    try {
                        // The activity's token and main-thread object are read by reflection. If
                        // either is null, plain recreate() is used.
                        Object token = ActivityRecreator.tokenField.get(activity);
                        if (token == null) {
                            activity.recreate();
                            return;
                        }
                        Object activityThread = ActivityRecreator.mainThreadField.get(activity);
                        if (activityThread == null) {
                            activity.recreate();
                            return;
                        }
                        Application application = activity.getApplication();
                        ActivityRecreator.LifecycleCheckCallbacks callbacks = new ActivityRecreator.LifecycleCheckCallbacks(activity);
                        // The lifecycle callbacks are registered before the relaunch. Setting the
                        // token and unregistering are both posted to the same handler, so they run
                        // after this method, in that order: the token is set first, then the
                        // callbacks are removed.
                        application.registerActivityLifecycleCallbacks(callbacks);
                        handler.post(() -> callbacks.currentlyRecreatingToken = token);
                        // Android 8.0/8.1 relaunch through the activity thread instead of recreate()
                        boolean needsRelaunch = sdkInt == 26 || sdkInt == 27;
                        try {
                            if (needsRelaunch) {
                                // Relaunches through the activity thread with the token, passing
                                // null, zero or false for every other parameter. Below API 26 the
                                // else branch recreates with the callbacks still registered.
                                method.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                return;
                            } else {
                                activity.recreate();
                                return;
                            }
                        } finally {
                            handler.post(() -> application.unregisterActivityLifecycleCallbacks(callbacks));
                        }
                    } catch (Throwable ignored) {
                        // Any reflection or invocation failure falls back to plain recreate().
                        activity.recreate();
                        return;
                    }
                }
                return;
            case 13:
                ProcessLifecycleOwner processOwner = (ProcessLifecycleOwner) this.target;
                LifecycleRegistry registry = processOwner.registry;
                // Sends ON_PAUSE only when no activity is resumed, and records it so that ON_STOP
                // can follow.
                if (processOwner.resumedCounter == 0) {
                    processOwner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // Sends ON_STOP only when no activity is started and a pause has already been
                // sent, then records that stop was sent.
                if (processOwner.startedCounter == 0 && processOwner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    processOwner.stopSent = true;
                    return;
                }
                return;
            case 14:
                ((DefaultAnalyticsCollector) this.target).release();
                return;
            case 15:
                return;
            case 16:
                return;
            case 17:
                FontMetadataLoader loader = (FontMetadataLoader) this.target;
                // If the callback is already null, the font is never fetched and cleanUp is not
                // called.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                try {
                    FontInfo fontInfo = loader.fetchFont();
                    int resultCode = fontInfo.getResultCode();
                    if (resultCode == 2) {
                        synchronized (loader.lock) {
                        }
                    }
                    // Only result code 0 builds a repository. Any other code reaches the throw
                    // below and is reported through onFailed; for example, code 1 gives
                    // "fetchFonts result is not OK. (1)".
                    if (resultCode == 0) {
                        EmojiRepository repository;
                        try {
                            // Each beginSection is matched by one endSection on both the success
                            // and failure paths: the inner font section in its finally, and the
                            // metadata and outer sections in their catch blocks or right after
                            // them.
                            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                            Context loaderContext = loader.context;
                            FontInfo[] fontInfos = {fontInfo};
                            Trace.beginSection(ResourceUtils.sectionName("TypefaceCompat.createFromFontInfo"));
                            Typeface typeface;
                            try {
                                typeface = TypefaceFactory.impl.createFromFontInfo(loaderContext, fontInfos, 0);
                            } finally {
                                Trace.endSection();
                            }
                            // Memory-maps the font file. A null buffer or typeface throws, and
                            // that failure is then delivered to onFailed.
                            MappedByteBuffer buffer = ResourceUtils.mapFile(loader.context, fontInfo.getUri());
                            if (buffer == null || typeface == null) {
                                throw new RuntimeException("Unable to open file.");
                            }
                            try {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                repository = new EmojiRepository(typeface, FontReader.readMetadata(buffer));
                            } catch (Throwable createError) {
                                Trace.endSection();
                                throw createError;
                            }
                            Trace.endSection();
                        } catch (Throwable buildError) {
                            Trace.endSection();
                            throw buildError;
                        }
                        Trace.endSection();
                        synchronized (loader.lock) {
                            // The callback is read again under the same lock as the early check,
                            // and it is skipped if it has become null. cleanUp runs after success
                            // and after failure alike.
                            LoaderCallback callback = loader.callback;
                            if (callback != null) {
                                callback.onLoaded(repository);
                            }
                        }
                        loader.cleanUp();
                        return;
                    }
                    throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                } catch (Throwable loadError) {
                    synchronized (loader.lock) {
                        LoaderCallback failureCallback = loader.callback;
                        if (failureCallback != null) {
                            failureCallback.onFailed(loadError);
                        }
                    }
                    loader.cleanUp();
                    return;
                }
            case 18:
                ((RadialViewGroup) this.target).updateLayoutParams();
                return;
            case 19:
                DeferredRunner deferred = (DeferredRunner) this.target;
                Runnable pendingTask = deferred.pendingTask;
                // The pending task runs once and is then cleared. If it throws, the field keeps
                // it.
                if (pendingTask != null) {
                    pendingTask.run();
                    deferred.pendingTask = null;
                    return;
                }
                return;
            case 20:
                Refresher.refresh((Refresher) this.target);
                return;
            case 21:
                ConnectivityHandler connectivityHandler = (ConnectivityHandler) this.target;
                EventChannel.EventSink sink = connectivityHandler.sink;
                ConnectivityManager connectivityManager = (ConnectivityManager) connectivityHandler.monitor.manager;
                // Sends the network types derived from the capabilities of the currently active
                // network to the event sink.
                sink.success(NetworkTypes.fromCapabilities(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork())));
                return;
            case 22:
                ((PlatformViewsController) this.target).finishFrame(false);
                return;
            case 23:
                ((CarouselLayoutManager) this.target).setCarouselAlignment(((CarouselLayoutManager) this.target).getCarouselAlignment());
                return;
            case 24:
                InputStream ignoredStream = (InputStream) this.target;
                try {
                    // Reads the stream to its end and discards every byte. Read errors are
                    // ignored, and the stream is always closed quietly.
                    IOUtils.copy(ignoredStream, NullOutputStream.INSTANCE);
                } catch (IOException ignored) {
                } finally {
                    IOUtils.closeQuietly(ignoredStream);
                }
                return;
            case 25:
                ((EngineLoader) this.target).host.jni.prefetchDefaultFontManager();
                return;
            default:
                // Default case: target must be a View; asks the input method to show the soft
                // keyboard for it.
                View view = (View) this.target;
                // SHOW_IMPLICIT marks this as an implicit request to show the keyboard, not an
                // explicit one from the user.
                view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
        }
    }
}
