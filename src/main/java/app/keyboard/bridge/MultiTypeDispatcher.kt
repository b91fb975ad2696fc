/*
 * Gathers many small callback interfaces from media3, Flutter, AndroidX, Commons IO and OkHttp in
 * one class whose only state is the fixed [kind] number. Methods with several behaviours switch on
 * [kind], and any unlisted number falls to their else branch. The other methods behave the same
 * for every kind and mostly hand off to a stock media3 constant. Because nothing changes after
 * construction, no call order is needed between methods.
 */
package app.keyboard.bridge

import android.view.SurfaceView
import android.view.View

import androidx.media3.common.DebugViewProvider
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.audio.DefaultGainProvider
import androidx.media3.common.util.ListenerSet
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioOutputProvider
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.metadata.id3.Id3Decoder
import androidx.media3.extractor.mp3.Mp3Extractor

import com.example.peekpili.exoplayer.ExoPlayerManager
import com.whl.quickjs.wrapper.MapCreator

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.util.ViewUtils
import org.apache.commons.io.function.IOConsumer
import org.apache.commons.io.output.NullOutputStream
import org.apache.commons.io.output.ThresholdingOutputStream
import bridge.FlutterError

import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

import okhttp3.logging.HttpLoggingInterceptor

/**
 * Shared implementation of many small callbacks; [kind] selects the behaviour
 * of the methods that have more than one.
 */
class MultiTypeDispatcher(
    val kind: Int,
) :
    ViewUtils.ViewVisitor,
    IOConsumer<Any?>,
    OnApplyWindowInsetsListener,
    DebugViewProvider,
    ListenerSet.Event<Any>,
    DefaultGainProvider.FadeProvider,
    CacheKeyFactory,
    Id3Decoder.FramePredicate,
    HttpLoggingInterceptor.Logger,
    MapCreator,
    BasicMessageChannel.Reply<Any?> {

    /**
     * Ignores its argument and always uses kind 1, which matches no explicit case, so every
     * switching method takes its else branch: for example, accept rethrows and getGainFactorAt
     * uses the equal-power fade-out.
     */
    constructor(fragment: Any?) : this(1)

    /**
     * Never returns normally: the method always ends by throwing.
     */
    @Throws(IOException::class)
    override fun accept(value: Any?) {
        when (kind) {
            26 -> {
                // For kind 26 the cast fails with ClassCastException on any other type; only then
                // is the fixed message thrown, with Integer.MAX_VALUE formatted with digit
                // grouping.
                value as ThresholdingOutputStream
                throw IllegalArgumentException(
                    String.format("Cannot read more than %,d into a byte array", Integer.MAX_VALUE)
                )
            }
            else -> throw value as IOException
        }
    }

    /**
     * A non-list response, null included, falls through to the channel-error FlutterError; only
     * lists take the branch below.
     */
    override fun reply(response: Any?) {
        if (response is List<*>) {
            // Lists with more than one element are read positionally as code, message and details;
            // shorter lists return without building an error.
            if (response.size > 1) {
                val code = response[0] as String
                val message = response[1] as String
                val details = response[2] as String?
                Result.failure<Unit>(FlutterError(code, message, details))
            }
            return
        }
        Result.failure<Unit>(
            FlutterError(
                "channel-error",
                "Unable to establish connection on channel: 'dev.flutter.pigeon.chat_bottom_container.FSAChatBottomContainerFlutterApi.keyboardHeight'.",
                "",
            )
        )
    }

    /**
     * Kind 21 uses NO_FRAMES_PREDICATE; other kinds accept COMM and MLLT. In ID3v2.2, frame IDs
     * have three characters, so id3 is not compared: 'C','O','M' with major version 2 matches
     * whatever id3 holds.
     */
    override fun evaluate(majorVersion: Int,
                          id0: Int,
                          id1: Int,
                          id2: Int,
                          id3: Int): Boolean {
        return when (kind) {
            21 -> {
                Id3Decoder.NO_FRAMES_PREDICATE.evaluate(majorVersion, id0, id1, id2, id3)
            }
            else -> {
                (id0 == 'C'.code && id1 == 'O'.code && id2 == 'M'.code && (id3 == 'M'.code || majorVersion == 2)) || (id0 == 'M'.code && id1 == 'L'.code && id2 == 'L'.code && (id3 == 'T'.code || majorVersion == 2))
            }
        }
    }

    /**
     * Returns the shared NullOutputStream instance, which discards whatever is written to it,
     * whatever stream is passed in.
     */
    fun apply(stream: ThresholdingOutputStream): Any {
        return NullOutputStream.INSTANCE
    }

    /**
     * The sample format is the receiver, so swapping the arguments would layer the formats the
     * other way round.
     */
    fun merge(manifestFormat: Format,
                       sampleFormat: Format): Format {
        return sampleFormat.withManifestFormatInfo(manifestFormat)
    }

    /**
     * Kind 7 reports the first rendered frame, and kinds 13 to 16 each fire one
     * AudioOutput.Listener event. Any other kind casts to AudioOutputProvider.Listener, so a
     * listener of the wrong type fails with ClassCastException.
     */
    override fun invoke(iface: Any) {
        when (kind) {
            7 -> {
                val listener = iface as Player.Listener
                listener.onRenderedFirstFrame()
            }
            13 -> {
                val listener = iface as AudioOutput.Listener
                listener.onUnderrun()
            }
            14 -> {
                val listener = iface as AudioOutput.Listener
                listener.onReleased()
            }
            15 -> {
                val listener = iface as AudioOutput.Listener
                listener.onOffloadDataRequest()
            }
            16 -> {
                val listener = iface as AudioOutput.Listener
                listener.onOffloadPresentationEnded()
            }
            else -> {
                val listener = iface as AudioOutputProvider.Listener
                listener.onFormatSupportChanged()
            }
        }
    }

    override fun onApplyWindowInsets(view: View,
                   windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(519)
        val l = insets.left
        val t = insets.top
        val r = insets.right
        // Bottom padding is fixed at 0 whatever the bottom inset is. Left and right go to start
        // and end, and the insets are returned unconsumed.
        val b = 0
        view.setPaddingRelative(l, t, r, b)
        return windowInsets
    }

    /**
     * Returns a new empty HashMap on each call, so callers never share one map.
     */
    override fun get(): MutableMap<String, Any> {
        return HashMap<String, Any>()
    }

    /**
     * Returns whether the visited view holds focus.
     */
    override fun run(view: View): Boolean {
        return view.hasFocus()
    }

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    /**
     * Reflection errors, such as a missing class, propagate as the declared exceptions rather than
     * as null.
     */
    fun getConstructor(): Constructor<out Extractor>? {
        return when (kind) {
            19 -> {
                // The FLAC extractor is offered only when its native library is available.
                if (Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable").invoke(null) == true)
                    Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(Extractor::class.java).getConstructor(Int::class.javaPrimitiveType)
                else null
            }
            else -> {
                // Unlike the FLAC case, no library check is made; the no-argument constructor is
                // returned directly.
                Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(Extractor::class.java).getConstructor()
            }
        }
    }

    override fun buildCacheKey(dataSpec: DataSpec): String {
        return CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec)
    }

    override fun getDebugPreviewSurfaceView(width: Int, height: Int): SurfaceView? {
        return DebugViewProvider.NONE.getDebugPreviewSurfaceView(width, height)
    }

    /**
     * Kinds 8, 9 and 10 pick linear fade-in, linear fade-out and equal-power fade-in; every other
     * kind uses equal-power fade-out.
     */
    override fun getGainFactorAt(positionUs: Long, sampleRate: Long): Float {
        return when (kind) {
            8 -> DefaultGainProvider.FADE_IN_LINEAR.getGainFactorAt(positionUs, sampleRate)
            9 -> DefaultGainProvider.FADE_OUT_LINEAR.getGainFactorAt(positionUs, sampleRate)
            10 -> DefaultGainProvider.FADE_IN_EQUAL_POWER.getGainFactorAt(positionUs, sampleRate)
            else -> DefaultGainProvider.FADE_OUT_EQUAL_POWER.getGainFactorAt(positionUs, sampleRate)
        }
    }

    /**
     * Each OkHttp log line is forwarded unchanged to ExoPlayerManager.
     */
    override fun log(message: String) {
        ExoPlayerManager.logHttpMessage(message)
    }
}
