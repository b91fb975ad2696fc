/*
 * Wraps a Media3 ExoPlayer for a Flutter host: initialize builds a new player each time from a
 * track selector, the nextlib renderers factory, an OkHttp data source that carries caller
 * headers, and a tuned load control, then loads one MediaItem whose MIME type is guessed from the
 * URL. Player callbacks and a 500 ms main-thread ticker turn state, tracks, cues, errors, position
 * and measured download speed into maps sent through the EventChannel sink. On a parse or IO
 * error, the player is rebuilt up to two times: first with no MIME type, then forced to HLS. The
 * retry state lives in retryCount and forcedMimeType, which only disposePlayer resets. PlayerView
 * and Surface readiness are tracked separately, so views can register before or after the player
 * exists.
 */
package com.example.peekpili.exoplayer

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.OptIn
import androidx.core.os.HandlerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.CaptionStyleCompat

import app.callbacks.CallbackRunner
import app.keyboard.bridge.MultiTypeDispatcher
import io.flutter.plugin.common.EventChannel
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

// ExoPlayer 播放器管理类 - 使用 nextlib FFmpeg 扩展解码器
//
// 集成要点：
// 1. 使用 NextRenderersFactory(context) 作为 RenderersFactory
// 2. setEnableDecoderFallback(true) - 失败自动降级
// 3. setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON) - 启用扩展解码器

/**
 * ExoPlayer 播放器管理类
 *
 * 封装 Media3 ExoPlayer 功能，提供基础播放能力：
 * - 视频加载与控制（play/pause/seek）
 * - 多音轨切换
 * - 字幕轨道管理
 * - 播放状态监听
 * - curl 请求 header 透传（全局认证）
 *
 * @param context Application Context
 */
@OptIn(UnstableApi::class)
class ExoPlayerManager(private val context: Context) {

  companion object {
    private const val TAG = "ExoPlayerManager"

    // 缓冲区配置常量
    private const val MIN_BUFFER_MS = 3000  // 最小缓冲 3 秒
    /**
     * These four durations go straight into DefaultLoadControl.setBufferDurationsMs, which
     * requires the two playback thresholds (2000 and 1000) not to exceed MIN_BUFFER_MS (3000), and
     * MIN_BUFFER_MS not to exceed MAX_BUFFER_MS.
     */
    private const val MAX_BUFFER_MS = 30000  // 最大缓冲 30 秒
    private const val BUFFER_FOR_PLAYBACK_MS = 2000  // 播放前缓冲 2 秒
    private const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 1000  // 重新缓冲后 1 秒
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes; because initialize also sets
     * prioritizeTimeOverSizeThresholds, the time limits above take precedence when the two
     * disagree.
     */
    private const val TARGET_BUFFER_BYTES = 15 * 1024 * 1024  // 15MB 目标缓冲

    // 回退重试配置
    private const val MAX_RETRY_COUNT = 2  // 最大重试次数：第1次跳过格式检测，第2次强制HLS
    /**
     * The read timeout value is reused as the write timeout in createOkHttpClient.
     */
    private const val HTTP_CONNECT_TIMEOUT_MS = 15000L  // 连接超时：15秒
    private const val HTTP_READ_TIMEOUT_MS = 30000L  // 读取超时：30秒

    // 网速计算间隔（毫秒）
    private const val POSITION_UPDATE_INTERVAL_MS = 500L

    // OkHttp 日志（只记录 header）
    fun logHttpMessage(message: String) {
      // Prefixes each line so OkHttp output can be filtered out of the shared tag's log stream.
      Log.d(TAG, "OkHttp: $message")
    }

    // SSL 证书绕过时接受任意主机名
    @JvmStatic
    fun acceptAnyHostname(hostname: String?, session: javax.net.ssl.SSLSession?): Boolean = true

    // 在主线程把事件发给 Dart 端
    @JvmStatic
    fun dispatchEvent(manager: ExoPlayerManager, data: Map<String, Any?>) {
      // Events are only delivered while a listener is attached; with a null sink the map is
      // dropped, not queued.
      manager.eventSink?.success(data)
    }

    // 回退重试：用上次的参数重建播放器（retrying 让 initialize 保留重试状态）
    @JvmStatic
    fun retry(manager: ExoPlayerManager, url: String) {
      // retrying must be true while initialize runs so that it skips disposePlayer, which would
      // reset retryCount and forcedMimeType and send every rebuild back to the first strategy; it
      // is cleared after the synchronous call so a later caller-driven initialize resets fully.
      manager.retrying = true
      manager.initialize(url, manager.lastHeaders, manager.lastAutoPlay, manager.lastAllowInsecureSSL)
      manager.retrying = false
    }
  }

  // ExoPlayer 实例
  var player: ExoPlayer? = null
    /**
     * Replaced by each initialize and nulled by disposePlayer, so a reference held by a caller
     * goes stale after either.
     */
    private set
  /**
   * Rebuilt together with the player; while it is null, the track setters below do nothing.
   */
  private var trackSelector: DefaultTrackSelector? = null

  // 当前媒体 URL（用于回退重试）
  private var currentUrl: String? = null

  // 回退重试状态（第1次跳过格式检测，第2次强制HLS）
  private var retryCount = 0
  /**
   * Read only by buildMediaItem; onPlayerError moves it from null to "" on the first retry and to
   * the HLS type on the second.
   */
  private var forcedMimeType: String? = null  // null=原始, ""=跳过格式检测, 其他=强制格式
  /**
   * Distinguishes a rebuild from a fresh load inside initialize; nothing else reads it.
   */
  private var retrying = false  // 仅在 retry 发起的重试中为 true

  // 上次 initialize 的参数（用于回退重试）
  private var lastHeaders: Map<String, String> = emptyMap()
  /**
   * Captured on every initialize so a rebuild reuses the same autoPlay and SSL choice as the load
   * that failed.
   */
  private var lastAutoPlay: Boolean = true
  private var lastAllowInsecureSSL: Boolean = false

  // EventChannel 用于向 Dart 端发送事件
  private var eventSink: EventChannel.EventSink? = null

  // Handler 用于定时更新播放位置
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Holds the self-rescheduling ticker, so stopPositionUpdates can remove exactly that callback.
   */
  private var positionUpdateRunnable: Runnable? = null

  // 外部字幕列表
  private val externalSubtitles = mutableListOf<MediaItem.SubtitleConfiguration>()

  // 保存待播放的媒体（Surface 未就绪时缓存）
  private var pendingMediaItem: MediaItem? = null
  /**
   * Reset to true by disposePlayer; startPendingMediaIfReady reads it to decide whether to call
   * play after prepare.
   */
  private var pendingAutoPlay = true

  // 保存 PlayerView 引用，用于播放器创建后绑定
  private var pendingPlayerView: androidx.media3.ui.PlayerView? = null

  // Surface 就绪标记（防止竞态：PlatformView 绑定时 Surface 尚未真正就绪）
  private var surfaceReady = false

  // 网速追踪字段
  private val bandwidthMeter = androidx.media3.exoplayer.upstream.DefaultBandwidthMeter.Builder(context).build()

  // curl 请求 header 透传拦截器（一次性设置，整个播放器生命周期有效）
  private val headerInterceptor = HeaderInterceptor()

  // OkHttp 日志拦截器（在创建 OkHttpClient 时添加）
  private val loggingInterceptor = HttpLoggingInterceptor(MultiTypeDispatcher(0)).apply {
    // HEADERS level logs request and response lines plus headers, never bodies.
    level = HttpLoggingInterceptor.Level.HEADERS // 只记录 header，避免大量日志
    // 日志中隐藏认证信息
    redactHeader("Authorization")
    // Redacted headers appear in the log with their value masked; the request itself is unchanged.
    redactHeader("Cookie")
  }

  // 网速计算变量
  private var lastBytesTransferred = 0L
  /**
   * These three fields are only touched on the main thread, by the ticker and by the reset points
   * in startPositionUpdates and startPendingMediaIfReady.
   */
  private var lastSpeedCalculationTime = System.currentTimeMillis()
  private var currentNetworkSpeed: Long = 0L
  /**
   * Atomic because transfer callbacks add to it from the loading side while the main-thread ticker
   * reads it.
   */
  private val bytesTransferred = java.util.concurrent.atomic.AtomicLong(0L)

  /**
   * Counts raw bytes only; the byte count is turned into a speed by the position ticker, not here.
   */
  private val networkSpeedListener = object : androidx.media3.datasource.TransferListener {
    override fun onTransferInitializing(source: androidx.media3.datasource.DataSource, dataSpec: androidx.media3.datasource.DataSpec, isNetwork: Boolean) {}
    override fun onTransferStart(source: androidx.media3.datasource.DataSource, dataSpec: androidx.media3.datasource.DataSpec, isNetwork: Boolean) {}
    override fun onBytesTransferred(source: androidx.media3.datasource.DataSource, dataSpec: androidx.media3.datasource.DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
      // Local or cached reads (isNetwork false) and zero-length callbacks do not count toward
      // network speed.
      if (isNetwork && bytesTransferred > 0) {
        this@ExoPlayerManager.bytesTransferred.addAndGet(bytesTransferred.toLong())
      }
    }
    override fun onTransferEnd(source: androidx.media3.datasource.DataSource, dataSpec: androidx.media3.datasource.DataSpec, isNetwork: Boolean) {}
  }

  /**
   * Each onListen replaces the sink, so only the most recent listener receives events.
   */
  val eventStreamHandler: EventChannel.StreamHandler = object : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
      eventSink = events
      Log.d(TAG, "EventChannel 已连接")
    }

    override fun onCancel(arguments: Any?) {
      // After cancel, sendEvent keeps posting, but dispatchEvent finds no sink and drops the data.
      eventSink = null
      Log.d(TAG, "EventChannel 已断开")
    }
  }

  /**
   * A new client is built on every initialize, but the header and logging interceptor instances
   * are shared across all of them.
   */
  private fun createOkHttpClient(allowInsecureSSL: Boolean): OkHttpClient {
    // The application interceptor runs before the network interceptor, so the logged headers
    // already include the injected ones (with the redactions above).
    val builder = OkHttpClient.Builder()
      .addInterceptor(headerInterceptor)  // curl 请求 header 透传（全局拦截，所有请求自动添加原始请求头）
      .addNetworkInterceptor(loggingInterceptor)  // 注入 OkHttp 日志拦截器
      .connectTimeout(HTTP_CONNECT_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
      .readTimeout(HTTP_READ_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
      .writeTimeout(HTTP_READ_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
      // 允许重定向
      .followRedirects(true)
      .followSslRedirects(true)

    // SSL 证书绕过（用于证书不受信任的视频源，如自签名证书）
    if (allowInsecureSSL) {
      try {
        val trustAllCerts = arrayOf<javax.net.ssl.TrustManager>(object : javax.net.ssl.X509TrustManager {
          override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {}
          override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {}
          override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = arrayOf()
        })
        val sslContext = javax.net.ssl.SSLContext.getInstance("TLS")
        sslContext.init(null, trustAllCerts, java.security.SecureRandom())
        builder.sslSocketFactory(sslContext.socketFactory, trustAllCerts[0] as javax.net.ssl.X509TrustManager)
        builder.hostnameVerifier(SslHostnameVerifier(0))
        Log.d(TAG, "OkHttpClient: 已启用 SSL 证书绕过（用于证书不受信任的视频源）")
      } catch (e: Exception) {
        Log.w(TAG, "创建 SSL 绕过客户端失败，使用默认: ${e.message}")
      }
    }

    return builder.build()
  }

  /**
   * 初始化播放器
   *
   * 使用 Media3 nextlib 扩展渲染器（FFmpeg 解码器）：
   * - NextRenderersFactory：nextlib 扩展渲染器
   * - setEnableDecoderFallback(true)：失败自动降级
   * - setExtensionRendererMode(ON)：启用扩展解码器
   * - DefaultTrackSelector：暴露全部轨道供选择
   *
   * @param url 媒体 URL
   * @param headers 请求 header（透传给 OkHttp）
   * @param autoPlay true=自动播放（默认），false=只缓冲等待 play 触发
   * @param allowInsecureSSL true=绕过 SSL 证书验证（用于证书不受信任的视频源）
   */
  fun initialize(url: String, headers: Map<String, String>, autoPlay: Boolean = true, allowInsecureSSL: Boolean = false) {
    // Every call creates a brand-new ExoPlayer. The order is: reset or release, track selector,
    // renderers, data sources, player, listener, ticker, and finally the media item.
    Log.d(TAG, "初始化播放器: $url (retryCount=$retryCount, forcedMimeType=$forcedMimeType)")

    // 保存参数（用于回退重试时重建播放器）
    this.lastHeaders = headers
    // Saved even during a rebuild; retry passes these same values back in, so they stay stable
    // across attempts.
    this.lastAutoPlay = autoPlay
    this.lastAllowInsecureSSL = allowInsecureSSL

    // 调用方初始化时完全重置状态；重试时保留 URL、外部字幕列表和重试状态，只释放旧播放器
    if (!retrying) {
      // A fresh load clears everything first, including the interceptor headers and the retry
      // state. currentUrl is set only afterwards, because disposePlayer nulls it.
      disposePlayer()
      currentUrl = url
      externalSubtitles.clear()
    } else {
      // On a rebuild, only the old instance is released. URL, external subtitle list, retry
      // counters and interceptor headers carry over to the new player.
      player?.release()
    }

    // Lifts the audio/video bitrate, size and channel limits and forces the highest supported
    // bitrate, so track choice is not narrowed by the selector's defaults; tunneling is also
    // requested.
    val trackSelector = DefaultTrackSelector(context)
    trackSelector.buildUponParameters()
      .setTunnelingEnabled(true)  // 启用隧道模式
      .setMaxAudioChannelCount(Int.MAX_VALUE)  // 支持所有音频声道数
      .setMaxAudioBitrate(Int.MAX_VALUE)  // 不限制音频码率
      .setMaxVideoBitrate(Int.MAX_VALUE)  // 不限制视频码率
      .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)  // 不限制视频分辨率
      .setForceHighestSupportedBitrate(true)  // 强制使用最高支持码率
      .let { trackSelector.setParameters(it) }
    // Stored so that setVideoEnabled and the track setters adjust this selector's parameters
    // later.
    this.trackSelector = trackSelector

    // nextlib 扩展 RenderersFactory，扩展优先
    val renderersFactory = NextRenderersFactory(context)
    // 启用解码器降级：失败自动降级
    renderersFactory.setEnableDecoderFallback(true)
    // 启用扩展解码器模式
    renderersFactory.setExtensionRendererMode(
      DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
    )

    // 创建网速追踪监听器（包装 bandwidthMeter + networkSpeedListener）
    val combinedTransferListener = object : androidx.media3.datasource.TransferListener {
      // Each transfer callback is forwarded first to the bandwidth meter and then to the byte
      // counter, so both see identical events.
      override fun onTransferInitializing(source: androidx.media3.datasource.DataSource, dataSpec: androidx.media3.datasource.DataSpec, isNetwork: Boolean) {
        bandwidthMeter.onTransferInitializing(source, dataSpec, isNetwork)
        networkSpeedListener.onTransferInitializing(source, dataSpec, isNetwork)
      }
      override fun onTransferStart(source: androidx.media3.datasource.DataSource, dataSpec: androidx.media3.datasource.DataSpec, isNetwork: Boolean) {
        bandwidthMeter.onTransferStart(source, dataSpec, isNetwork)
        networkSpeedListener.onTransferStart(source, dataSpec, isNetwork)
      }
      override fun onBytesTransferred(source: androidx.media3.datasource.DataSource, dataSpec: androidx.media3.datasource.DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        bandwidthMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
        networkSpeedListener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
      }
      override fun onTransferEnd(source: androidx.media3.datasource.DataSource, dataSpec: androidx.media3.datasource.DataSpec, isNetwork: Boolean) {
        bandwidthMeter.onTransferEnd(source, dataSpec, isNetwork)
        networkSpeedListener.onTransferEnd(source, dataSpec, isNetwork)
      }
    }

    // 激活 HeaderInterceptor：设置调用方传入的 headers
    if (headers.isNotEmpty()) {
      // An empty map leaves the interceptor untouched. After a fresh load it was just cleared;
      // during a rebuild it still holds the previous headers.
      headerInterceptor.setHeaders(headers)
      Log.d(TAG, "已设置 ${headers.size} 个全局认证 header")
    }

    // 创建带 header 的 OkHttpDataSource（全局拦截 + 显式传递双保险）
    val okHttpClient = createOkHttpClient(allowInsecureSSL)
    // Headers reach requests twice: as default request properties, and through the interceptor,
    // which only fills in names the request lacks (Accept-Encoding excepted). The extractor
    // factory set up after this enables HDMV DTS streams in MPEG-TS and widens the byte range the
    // TS extractor scans for timestamps.
    val httpDataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
      .setDefaultRequestProperties(headers)  // 显式传递 headers
      .setTransferListener(combinedTransferListener)  // 添加网速追踪监听器

    // DataSourceFactory：OkHttp + curl 请求 header 透传
    val rawDataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)

    // MediaSourceFactory 使用的 ExtractorsFactory
    val extractorsFactory = DefaultExtractorsFactory()
      .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS)
      .setTsExtractorTimestampSearchBytes(1128000)

    // 构建 ExoPlayer（标准 HTTP 媒体源）
    player = ExoPlayer.Builder(context, renderersFactory)
      .setTrackSelector(trackSelector)  // 使用 DefaultTrackSelector
      .setMediaSourceFactory(DefaultMediaSourceFactory(rawDataSourceFactory, extractorsFactory))  // HLS/DASH 原生解析 + OkHttp header
      .setLoadControl(
        // 缓冲区配置：网络播放优化
        // - minBufferMs: 最小缓冲 3 秒
        // - maxBufferMs: 最大缓冲 30 秒
        // - bufferForPlaybackMs: 播放前缓冲 2 秒
        // - bufferForPlaybackAfterRebufferMs: 重新缓冲后 1 秒
        androidx.media3.exoplayer.DefaultLoadControl.Builder()
          .setBufferDurationsMs(
            MIN_BUFFER_MS,
            MAX_BUFFER_MS,
            BUFFER_FOR_PLAYBACK_MS,
            BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
          )
          .setTargetBufferBytes(TARGET_BUFFER_BYTES)  // 目标缓冲 15MB
          .setPrioritizeTimeOverSizeThresholds(true)  // 优先保证时间而非大小
          .setBackBuffer(5000, true)  // 保留 5 秒后退缓冲
          .build()
      )
      .setAudioAttributes(getAudioAttributes(), true)  // 音频焦点管理
      .setHandleAudioBecomingNoisy(true)  // 耳机拔出时暂停
      .build()

    // 将缓存的 PlayerView 绑定到播放器
    pendingPlayerView?.let { playerView ->
      playerView.setPlayer(player)
      // A view registered before this call is attached now; without one, the player has no output
      // until registerPlayerView is called.
      Log.d(TAG, "播放器创建后自动绑定 PlayerView (pendingPlayerView存在)")
    } ?: run {
      // Only a log line; playback still starts, and a later registerPlayerView attaches the view.
      Log.w(TAG, "警告: 播放器创建时 pendingPlayerView 为 null，视频可能无法渲染！请确保 SurfaceView 已创建")
    }

    // 播放器事件监听
    player?.addListener(object : Player.Listener {

      // Bitmap cues with no text are skipped, and when no cue has text no event is sent at all,
      // including when cues are cleared.
      @OptIn(UnstableApi::class)
      override fun onCues(cueGroup: androidx.media3.common.text.CueGroup) {
        // 解析字幕文本并回调给 Dart 层显示
        val cues = cueGroup.cues
        val texts = cues.mapNotNull { cue ->
          cue.text?.toString()
        }
        if (texts.isNotEmpty()) {
          sendEvent(mapOf("event" to "subtitle", "texts" to texts))
        }
      }

      // 播放状态变化
      override fun onPlaybackStateChanged(playbackState: Int) {
        // Maps the four Player states to strings; any other value becomes "unknown".
        val state = when (playbackState) {
          Player.STATE_IDLE -> "idle"
          Player.STATE_BUFFERING -> "buffering"
          Player.STATE_READY -> "ready"
          Player.STATE_ENDED -> "ended"
          else -> "unknown"
        }
        // Sent for every state change, including repeats caused by a rebuild.
        sendEvent(mapOf(
          "event" to "playbackState",
          "state" to state
        ))

        // 视频播放结束回调
        if (playbackState == Player.STATE_ENDED) {
          // Reaching the end produces two events in order: playbackState "ended", then
          // "completed".
          sendEvent(mapOf("event" to "completed"))
        }
      }

      // 播放/暂停状态变化
      override fun onIsPlayingChanged(playing: Boolean) {
        // Reported separately from the playback state, because a READY player can still be paused.
        sendEvent(mapOf(
          "event" to "isPlaying",
          "value" to playing
        ))
      }

      // 播放错误 - 包含未识别媒体格式的自动回退重试
      override fun onPlayerError(error: PlaybackException) {
        // Falls back to a fixed text when the exception has no message, so the error event always
        // carries a string.
        val msg = error.message ?: "未知错误"
        Log.e(TAG, "播放错误: $msg (errorCode=${error.errorCode}, retryCount=$retryCount)", error)

        // 检查是否是 IO/解析错误，尝试回退重试
        // 策略：第1次跳过格式检测 → 第2次强制hls → 发事件通知上层
        val isParserError = error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
            error.errorCode in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED

        // Worked sequence: the first parse error moves retryCount from 0 to 1 and schedules a load
        // with auto-detection; a second moves it to 2 with forced HLS; a third finds 2 < 2 false
        // and reports. Any other error code reports at once with the current count.
        if (retryCount < MAX_RETRY_COUNT && isParserError) {
          retryCount++

          if (retryCount == 1) {
            // 第1次重试：把 forcedMimeType 设为 ""，让 buildMediaItem 跳过后缀检测
            Log.w(TAG, "检测到解析错误，第1次重试: 跳过格式检测，使用原生自动识别")
            // An empty string makes buildMediaItem skip all URL sniffing and leave the MIME type
            // unset.
            forcedMimeType = ""
          } else {
            // 第2次重试：强制使用 HLS 格式（兼容伪装的 m3u8 文件）
            Log.w(TAG, "检测到解析错误，第2次重试: 强制使用 HLS 格式")
            // A non-empty value makes buildMediaItem use it as the MIME type, whatever the URL
            // contains.
            forcedMimeType = MimeTypes.APPLICATION_M3U8
          }

          // Posting with this manager as the token lets stop and disposePlayer cancel a pending
          // rebuild through removeCallbacksAndMessages(this). With no currentUrl, the counters
          // still advance but nothing is scheduled.
          currentUrl?.let { url ->
            // 延迟 500ms 后重建；以本管理器为 token，stop/dispose 时取消
            HandlerCompat.postDelayed(handler, CallbackRunner(this@ExoPlayerManager, url, 18), this@ExoPlayerManager, 500)
          }
        } else {
          // 所有重试用完或非解析错误，发送错误给 Dart 层
          val isUnrecognizedFormat = msg.contains("UnrecognizedInputFormatException") ||
              msg.contains("None of the available extractors")
          // The long explanatory text replaces the raw message only when the message names an
          // unrecognized format; retryCount is 2 after both retries, or whatever it was for other
          // errors.
          val detailedMsg = if (isUnrecognizedFormat) {
            "无法识别的视频格式。此视频源可能使用了特殊的伪装格式（如 PNG/WEBP 伪装的 HLS 流），" +
                "已尝试 $retryCount 次重试但仍失败。建议切换到 MPV 或 MDK 播放器。"
          } else {
            msg
          }
          sendEvent(mapOf(
            "event" to "error",
            "code" to error.errorCode,
            "message" to detailedMsg,
            "isUnrecognizedFormat" to isUnrecognizedFormat,
            "retryCount" to retryCount
          ))
        }
      }

      // 轨道变化监听
      override fun onTracksChanged(tracks: Tracks) {
        // The three lists are rebuilt from player.currentTracks, not from the tracks argument;
        // each carries flat indices that the set*Track methods expect back.
        sendEvent(mapOf(
          "event" to "tracksChanged",
          "audioTracks" to getAudioTracks(),
          "videoTracks" to getVideoTracks(),
          "subtitleTracks" to getSubtitleTracks()
        ))
      }

      // 视频尺寸变化
      override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Width and height are forwarded as reported; both can be 0 before the first frame.
        sendEvent(mapOf(
          "event" to "videoSize",
          "width" to videoSize.width,
          "height" to videoSize.height
        ))
      }
    })

    // 启动定时更新播放位置
    startPositionUpdates()

    // 媒体源：根据 URL 自动检测格式并选择正确的解析方式
    val mediaItem = buildMediaItem(url)

    // These lines only log; the URI and MIME type shown are the ones buildMediaItem chose for this
    // attempt.
    Log.d(TAG, "开始播放媒体 (pendingPlayerView=${pendingPlayerView != null}, autoPlay=$autoPlay)")
    Log.d(TAG, "MediaItem URI: ${mediaItem.localConfiguration?.uri}")
    Log.d(TAG, "MediaItem MimeType: ${mediaItem.localConfiguration?.mimeType}")
    // prepare starts loading either way; with autoPlay false the player buffers and waits for
    // play.
    player?.setMediaItem(mediaItem)
    player?.prepare()
    if (autoPlay) {
      player?.play()
    }

    // 清除待播放缓存（已处理）
    pendingMediaItem = null
  }

  /**
   * 播放视频
   */
  fun play() {
    // 确保 PlayerView 可见
    pendingPlayerView?.visibility = android.view.View.VISIBLE
    // Restores the visibility that stop sets to INVISIBLE before resuming.
    player?.play()
  }

  /**
   * 暂停播放
   */
  fun pause() {
    // Does nothing when no player exists.
    player?.pause()
  }

  /**
   * 跳转到指定位置
   *
   * @param position 目标位置（毫秒）
   */
  fun seekTo(position: Long) {
    // Position is in milliseconds, passed through unchanged.
    player?.seekTo(position)
  }

  /**
   * 设置播放速度
   *
   * @param speed 播放速度
   */
  fun setPlaybackSpeed(speed: Float) {
    // The speed is passed to ExoPlayer without any range check here.
    player?.setPlaybackSpeed(speed)
  }

  /**
   * 设置音量
   *
   * @param volume 音量级别（0.0 ~ 1.0）
   */
  fun setVolume(volume: Float) {
    // Clamped before use: 1.5 becomes 1.0 and -0.2 becomes 0.0.
    player?.volume = volume.coerceIn(0f, 1f)
  }

  /**
   * 启用/禁用视频轨道渲染
   *
   * 通过禁用视频轨道类型来实现：
   * - enabled=false：TrackSelector 不选中任何视频轨道
   * - enabled=true：恢复视频轨道选择
   *
   * @param enabled true=恢复视频轨道渲染，false=禁用视频轨道
   */
  fun setVideoEnabled(enabled: Boolean) {
    // Without a player, this returns without touching the selector, so the setting is not
    // remembered for a later initialize.
    player ?: return
    val selector = trackSelector
    if (selector != null) {
      // Disabling the video type keeps audio playing while no video track is selected; enabling it
      // lets the selector choose again.
      selector.setParameters(
        selector.buildUponParameters()
          .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !enabled)
      )
    }
    Log.d(TAG, "视频轨道状态: enabled=$enabled")
  }

  fun setSurface(surface: android.view.Surface?) {
    // Passing null detaches the current surface from the player.
    player?.setVideoSurface(surface)
    Log.d(TAG, "设置 Surface: ${if (surface != null) "有效" else "null"}")
  }

  /**
   * Surface 就绪时调用（由 Platform View onSurfaceCreated 触发）
   */
  fun onSurfaceReady() {
    // The flag is set before the check, so the pending media can start within this same call.
    surfaceReady = true
    Log.d(TAG, "onSurfaceReady: Surface 真正就绪")
    startPendingMediaIfReady()
  }

  /**
   * 尝试加载缓存的待播放媒体（Surface 就绪 + 播放器 + 媒体都存在时执行）
   */
  private fun startPendingMediaIfReady() {
    // All three conditions must hold: a cached item, a live player and a ready surface. Otherwise
    // this only logs which one is missing.
    val mediaItem = pendingMediaItem
    val player = player

    if (mediaItem != null && player != null && surfaceReady) {
      Log.d(TAG, "条件满足，开始加载待处理的媒体")
      // Surface 已就绪，开始重置网速统计并加载媒体
      bytesTransferred.set(0L)
      lastBytesTransferred = 0L
      lastSpeedCalculationTime = System.currentTimeMillis()
      currentNetworkSpeed = 0L

      player.setMediaItem(mediaItem)
      player.prepare()
      if (pendingAutoPlay) {
        player.play()
      }
      // Cleared after loading so a later surface event does not load the same item twice.
      pendingMediaItem = null
      return
    }

    Log.d(TAG, "startPendingMediaIfReady: 条件不满足 (mediaItem=${mediaItem != null}, player=${player != null}, surfaceReady=$surfaceReady)")
  }

  /**
   * 绑定播放器到 PlayerView
   *
   * @param playerView PlayerView 实例
   */
  @OptIn(UnstableApi::class)
  fun registerPlayerView(playerView: androidx.media3.ui.PlayerView) {
    // A different view that was registered earlier is detached first, so two views never show the
    // same player.
    if (pendingPlayerView != null && pendingPlayerView != playerView) {
      pendingPlayerView?.player = null
    }
    pendingPlayerView = playerView
    playerView.visibility = android.view.View.VISIBLE
    if (player != null) {
      // When the surface is already ready, any cached media is started right away rather than
      // waiting for onSurfaceReady.
      playerView.player = player
      Log.d(TAG, "PlayerView 已绑定到现有播放器 (surfaceReady=$surfaceReady)")
      if (surfaceReady) {
        startPendingMediaIfReady()
      }
    } else {
      // The view is explicitly unbound until initialize attaches it.
      playerView.player = null
      Log.d(TAG, "PlayerView 已注册，等待播放器初始化")
    }
  }

  /**
   * 清理 PlayerView 绑定（SurfaceView dispose 时调用）
   */
  @OptIn(UnstableApi::class)
  fun unregisterPlayerView(playerView: androidx.media3.ui.PlayerView) {
    // Only the currently registered view clears the registration and the surface flag; a stale
    // view just gets detached.
    if (pendingPlayerView == playerView) {
      pendingPlayerView = null
      surfaceReady = false  // Surface 也随之销毁，必须重置标记
    }
    // Runs for any view passed in, even one that is not the current registration.
    playerView.player = null
  }

  /**
   * Surface 销毁时调用（由 Platform View onSurfaceDestroyed 触发）
   */
  fun onSurfaceDestroyed() {
    // Only the flag changes; the player keeps running, and startPendingMediaIfReady waits until
    // the next onSurfaceReady.
    surfaceReady = false
    Log.d(TAG, "onSurfaceDestroyed: Surface 已销毁")
  }

  /**
   * 停止播放，清空播放器状态
   */
  fun stop() {
    // Also cancels a rebuild scheduled by onPlayerError, so a stopped player is not revived 500 ms
    // later.
    handler.removeCallbacksAndMessages(this)  // 取消待执行的回退重试
    // 清理 PlayerView 绑定
    pendingPlayerView?.player = null
    pendingPlayerView?.visibility = android.view.View.INVISIBLE

    // 清空 Surface 关联，停止视频解码
    player?.clearVideoSurface()
    // The player instance survives, but no media items remain; currentUrl, subtitles and retry
    // state are kept.
    player?.stop()
    player?.clearMediaItems()
    Log.d(TAG, "播放器已停止")
  }

  /**
   * 释放播放器资源（由 Flutter 层 dispose 调用）
   *
   * 清空所有字段，后续重新 initialize。
   */
  @OptIn(UnstableApi::class)
  fun dispose() {
    // Unlike disposePlayer, this also forgets the PlayerView, so a later initialize starts with no
    // view until one is registered.
    Log.d(TAG, "释放播放器资源")
    // 清理 PlayerView 绑定
    pendingPlayerView?.player = null
    // Nulled after unbinding, so the old view no longer references the released player.
    pendingPlayerView = null
    // 释放播放器资源
    disposePlayer()
  }

  /**
   * 释放播放器资源（仅释放 ExoPlayer 实例和内部状态）
   */
  private fun disposePlayer() {
    // Shared by dispose and by non-retry initialize. It stops the ticker, cancels any pending
    // rebuild, releases the player and clears the per-load state.
    stopPositionUpdates()
    handler.removeCallbacksAndMessages(this)  // 取消待执行的回退重试

    // 释放播放器
    player?.release()
    // Nulling both means the public setters become no-ops until the next initialize.
    player = null
    trackSelector = null

    // 清空状态
    currentUrl = null
    externalSubtitles.clear()
    pendingMediaItem = null
    pendingAutoPlay = true
    // Zeroing retryCount and nulling forcedMimeType, together with clearing the interceptor
    // headers next, makes the next fresh load begin with URL sniffing and no injected headers.
    retryCount = 0
    forcedMimeType = null

    // 清除拦截器的全局 header
    headerInterceptor.clear()
  }

  /**
   * 构建媒体项并根据 URL 自动检测格式
   *
   * 根据 URL 扩展名和路径选择正确的解析方式：
   * - .m3u8/m3u8//hls//type=m3u8 → HLS 专属解析
   * - .mpd//dash/ → DASH 专属解析
   * - rtsp:// → RTSP 解析
   * - 其他 → 默认自动识别
   *
   * 根据 forcedMimeType 调整检测策略：
   * - forcedMimeType=null: 原始 URL 检测（第一次播放）
   * - forcedMimeType="": 跳过后缀检测，使用原生 ExoPlayer 自动识别
   * - 其他: 使用强制的 MimeType（如 HLS）
   */
  private fun buildMediaItem(url: String): MediaItem {
    // Matching is done on a lowercase copy, but the MediaItem is built from the original URL.
    val urlLower = url.lowercase()

    // 带强制格式：forcedMimeType != null 表示重试模式
    if (forcedMimeType != null) {
      // forcedMimeType is non-null only during rebuilds, so a fresh load always falls through to
      // URL sniffing.
      if (forcedMimeType!!.isEmpty()) {
        // 第1次重试：跳过所有格式检测，使用原生 ExoPlayer 自动识别
        Log.d(TAG, "跳过格式检测，使用 ExoPlayer 原生自动识别 (重试模式)")
        return MediaItem.fromUri(Uri.parse(url))
      }
      Log.d(TAG, "使用强制 MimeType: $forcedMimeType (重试模式)")
      // Reached on the second rebuild, when the type is forced to HLS.
      return MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(forcedMimeType).build()
    }

    val isHls = urlLower.contains(".m3u8") ||
        urlLower.contains("m3u8") ||
        urlLower.contains("/hls/") ||
        urlLower.contains("type=m3u8") ||
        urlLower.contains("type=.m3u8")

    val isDash = urlLower.contains(".mpd") ||
        urlLower.contains("/dash/")

    // Only the scheme prefix counts; an rtsp URL that also contains "m3u8" is treated as HLS.
    val isRtsp = urlLower.startsWith("rtsp://")

    return when {
      isHls -> {
        Log.d(TAG, "检测到 HLS 流，使用 HLS 解析")
        MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(MimeTypes.APPLICATION_M3U8).build()
      }
      isDash -> {
        Log.d(TAG, "检测到 DASH 流，使用 DASH 解析")
        MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(MimeTypes.APPLICATION_MPD).build()
      }
      isRtsp -> {
        Log.d(TAG, "检测到 RTSP 流，使用 RTSP 解析")
        MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(MimeTypes.APPLICATION_RTSP).build()
      }
      else -> {
        Log.d(TAG, "使用默认解析方式")
        // With no MIME type set, ExoPlayer infers the format from the URI itself.
        MediaItem.fromUri(Uri.parse(url))
      }
    }
  }

  /**
   * 添加外部字幕文件
   *
   * 通过配置 MediaItem.SubtitleConfiguration 加载外部字幕。
   *
   * @param url 字幕文件 URL
   * @param mimeType 字幕 MIME 类型（为空时按 SubRip 处理）
   * @param label 字幕标签（显示名称）
   * @param language 字幕语言（如 "zh-CN"、"en"）
   */
  fun addExternalSubtitle(
    url: String,
    mimeType: String?,
    label: String,
    language: String
  ) {
    // A null mimeType becomes SubRip, and every added subtitle carries the default selection flag.
    val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
      .setMimeType(mimeType ?: MimeTypes.APPLICATION_SUBRIP)
      .setLabel(label)
      .setLanguage(language)
      .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
      .build()

    // 加入外部字幕列表
    externalSubtitles.add(subtitle)

    // 如果当前有视频，重新设置 MediaItem 使外部字幕立即生效，并恢复位置和播放状态
    val currentPosition = player?.currentPosition ?: 0L
    // Position and playing state are captured before setMediaItem resets them.
    val wasPlaying = player?.isPlaying ?: false
    // Without a current URL, the subtitle is only added to the list, which the next non-retry
    // initialize clears.
    currentUrl?.let { videoUrl ->
      val newMediaItem = buildMediaItem(videoUrl).buildUpon()  // 保留检测到或强制的 MimeType
        .setSubtitleConfigurations(externalSubtitles)
        .build()
      // Replacing the item reloads the whole stream with the complete subtitle list, not just the
      // new entry.
      player?.setMediaItem(newMediaItem)
      player?.prepare()  // 必须调用 prepare()，否则播放器停留在 Idle 状态
      player?.seekTo(currentPosition)  // 恢复到添加字幕前的位置
      if (wasPlaying) {
        player?.play()  // 恢复播放状态
      }
    }
    Log.d(TAG, "添加外部字幕: $label")
  }

  /**
   * 设置字幕样式（SubtitleView API）
   *
   * 白色文字、黑色描边，背景为按 bgOpacity 设定透明度的黑色。
   *
   * @param fontSize      字体大小系数（乘以 0.0533 作为 fractional text size）
   * @param fontWeight    字重（当前未使用）
   * @param strokeWidth   描边宽度（当前未使用）
   * @param paddingH      水平 padding（当前未使用）
   * @param paddingB      底部 padding（千分比）
   * @param bgOpacity     背景透明度（0-1，乘到 Color.argb 的 alpha 通道）
   */
  @OptIn(UnstableApi::class)
  fun setSubtitleStyle(fontSize: Float, fontWeight: Int, strokeWidth: Float,
                       paddingH: Int, paddingB: Int, bgOpacity: Float) {
    // Without a registered view or its subtitle view, this returns silently and the style is not
    // kept. Example: bgOpacity 0.5 gives alpha (255 * 0.5).toInt() = 127.
    val playerView = pendingPlayerView ?: return
    val subtitleView = playerView.subtitleView ?: return

    // 计算背景颜色
    val backgroundColor = Color.argb((255 * bgOpacity).toInt(), 0, 0, 0)

    // 应用字幕样式
    subtitleView.setStyle(CaptionStyleCompat(Color.WHITE, backgroundColor, Color.TRANSPARENT,
      CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null))

    // 计算字体大小：基准约 5.3% 屏幕高度
    val baseFraction = 0.0533f
    // Example: fontSize 1.5 gives 0.0533 * 1.5 = 0.07995 of the view height. Next, paddingB is
    // read as per mille, so 80 becomes 0.08.
    val adjustedFraction = baseFraction * fontSize
    subtitleView.setFractionalTextSize(adjustedFraction)

    // 底部 padding（千分比）
    subtitleView.setBottomPaddingFraction(paddingB / 1000f)

    Log.d(TAG, "字幕样式已更新: fontSize=$fontSize, bgOpacity=$bgOpacity, paddingB=$paddingB")
  }

  /**
   * 设置字幕轨道
   *
   * 使用 ExoPlayer TrackSelector 切换字幕轨道。
   * index=0 表示关闭字幕（禁用字幕轨道），其他索引按实际轨道切换。
   *
   * @param index 轨道索引（0=关闭, >=1 为轨道位置）
   */
  fun setSubtitleTrack(index: Int) {
    // 关闭字幕（index=0）
    if (index == 0) {
      // Index 0 only disables the text type; any existing text override stays in the parameters,
      // to be replaced on the next selection.
      trackSelector?.let { selector ->
        selector.setParameters(selector.buildUponParameters()
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true))
      }
      Log.d(TAG, "关闭字幕")
      return
    }

    // Indices match getSubtitleTracks, where entry 0 is the "off" option; with two embedded
    // tracks, 1 and 2 are valid and 3 returns.
    val subtitleTracks = getSubtitleTracks()
    if (index < 0 || index >= subtitleTracks.size) return

    val trackInfo = subtitleTracks[index]
    // A missing or non-Int entry aborts without changing the selection.
    val groupIndex = trackInfo["groupIndex"] as? Int ?: return
    val trackIndex = trackInfo["trackIndex"] as? Int ?: return
    // groupIndex=-1 的占位轨道跳过
    if (groupIndex < 0) return

    val player = player ?: return
    // The group is looked up in the live currentTracks, so the index must come from a list built
    // against the same track state.
    val trackGroup = player.currentTracks.groups.getOrNull(groupIndex) ?: return

    // Re-enables text first, because index 0 may have disabled it; the override replaces any
    // earlier text override.
    trackSelector?.let { selector ->
      selector.setParameters(selector.buildUponParameters()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)  // 启用字幕
        .setOverrideForType(
          TrackSelectionOverride(trackGroup.mediaTrackGroup, trackIndex)
        ))
    }

    Log.d(TAG, "切换字幕轨: index=$index")
  }

  /**
   * 获取当前播放状态
   *
   * @return 播放状态 Map（包含时长、位置、缓冲等信息）
   */
  fun getCurrentState(): Map<String, Any> {
    // This fallback map has no volume or video size keys, so callers must handle those being
    // absent.
    val player = player ?: return mapOf(
      "initialized" to false,
      "position" to 0L,
      "duration" to 0L,
      "buffered" to 0L,
      "isPlaying" to false,
      "playbackSpeed" to 1.0f
    )

    // ExoPlayer reports an unknown duration as a negative value; it is sent as 0.
    return mapOf(
      "initialized" to true,
      "position" to player.currentPosition,
      "duration" to if (player.duration < 0) 0L else player.duration,
      "buffered" to player.bufferedPosition,
      "isPlaying" to player.isPlaying,
      "playbackSpeed" to player.playbackParameters.speed,
      "volume" to player.volume,
      "videoWidth" to player.videoSize.width,
      "videoHeight" to player.videoSize.height
    )
  }

  /**
   * 获取音轨列表
   *
   * @return 音轨列表，每个元素包含：
   * - index: 索引
   * - groupIndex, trackIndex: 轨道位置
   * - label: 音轨名称
   * - language: 语言代码
   * - codec: 编码格式
   * - codecName: 编码显示名称（可能为 null）
   * - channels: 声道数
   * - channelName: 声道显示名称（可能为 null）
   * - sampleRate: 采样率
   * - bitrate: 比特率
   * - selected: 是否选中
   * - isDolby: 是否为杜比音频
   * - isDTS: 是否为 DTS 音频
   * - isSupported: 是否支持
   */
  @OptIn(UnstableApi::class)
  fun getAudioTracks(): List<Map<String, Any?>> {
    // Flattens audio tracks from every group into one list; the list position becomes the index
    // that setAudioTrack later accepts.
    val audioTracks = mutableListOf<Map<String, Any?>>()
    val player = player ?: return audioTracks

    val tracks = player.currentTracks
    tracks.groups.forEachIndexed { groupIndex, group ->
      if (group.type == C.TRACK_TYPE_AUDIO) {
        for (i in 0 until group.length) {
          val format = group.getTrackFormat(i)
          val codec = format.codecs
          val channels = format.channelCount
          val sampleRate = format.sampleRate
          val bitrate = format.bitrate

          // 根据 codec 和声道数生成人类可读名称
          val codecName = getCodecDisplayName(codec)
          val channelName = getChannelDisplayName(channels)

          // 检测杜比音频
          val isDolby = isDolbyAudio(format.codecs)

          // 检测 DTS 音频
          val isDTS = isDTSAudio(format.codecs)

          // "index" is the list size before the add, which equals this entry's position; the
          // fallback label uses the same number.
          audioTracks.add(
            mapOf(
              "index" to audioTracks.size,
              "groupIndex" to groupIndex,
              "trackIndex" to i,
              "label" to (format.label ?: buildAudioLabel(format, audioTracks.size)),
              "language" to (format.language ?: ""),
              "codec" to (codec ?: ""),
              "codecName" to codecName,
              "channels" to channels,
              "channelName" to channelName,
              "sampleRate" to sampleRate,
              "bitrate" to bitrate,
              "selected" to group.isTrackSelected(i),
              "isDolby" to isDolby,
              "isDTS" to isDTS,
              "isSupported" to group.isTrackSupported(i)
            )
          )
        }
      }
    }
    return audioTracks
  }

  /**
   * 构建音轨显示名称
   */
  @OptIn(UnstableApi::class)
  private fun buildAudioLabel(format: Format, index: Int): String {
    // Example: language "jpn", codecs "mp4a.40.2", 2 channels gives "日语 AAC 立体声".
    val parts = mutableListOf<String>()

    // 语言
    format.language?.let { lang ->
      if (lang.isNotEmpty() && lang != "und") {
        parts.add(getLanguageDisplayName(lang))
      }
    }

    // 编码格式
    getCodecDisplayName(format.codecs)?.let { parts.add(it) }

    // 声道
    getChannelDisplayName(format.channelCount)?.let { parts.add(it) }

    // With no usable parts, the first track is labelled "音轨 1", because the index is zero-based.
    return if (parts.isEmpty()) "音轨 ${index + 1}" else parts.joinToString(" ")
  }

  /**
   * 获取语言显示名称
   *
   * 支持 ISO 639-1/2 和部分 BCP 47 格式
   */
  private fun getLanguageDisplayName(language: String): String {
    // Exact codes only, compared in lower case: "zh-Hans" maps to 简体中文, but "zh-CN" is returned
    // unchanged.
    return when (language.lowercase()) {
      "en", "eng" -> "英语"
      "zh", "chi", "zho" -> "中文"
      "zh-hans", "cmn-hans" -> "简体中文"
      "zh-hant", "cmn-hant" -> "繁体中文"
      "ja", "jpn" -> "日语"
      "ko", "kor" -> "韩语"
      "fr", "fra" -> "法语"
      "de", "deu" -> "德语"
      "es", "spa" -> "西班牙语"
      "ru", "rus" -> "俄语"
      "und" -> "未知"
      else -> language  // 返回原始代码
    }
  }

  /**
   * 获取编码格式显示名称
   *
   * 支持以下格式：
   * - 常规音频：AAC、MP3、FLAC
   * - 杜比系列：AC3、EAC3、TrueHD、AC4
   * - DTS 系列：DTS、DTS-HD、DTS-HD MA、DTS Express
   * - 其他：Opus、Vorbis
   */
  private fun getCodecDisplayName(codec: String?): String? {
    if (codec.isNullOrEmpty()) return null

    // The first match wins, so order matters: "ec-3" gives EAC3, and "mp4a.40.2" misses "aac" and
    // lands on the mp4a branch as AAC.
    return when {
      // 杜比系列
      codec.contains("ac-3", ignoreCase = true) -> "AC3"
      codec.contains("ec-3", ignoreCase = true) || codec.contains("eac3", ignoreCase = true) -> "EAC3 (杜比)"
      codec.contains("ac-4", ignoreCase = true) -> "AC4 (杜比全景声)"
      codec.contains("mlpa", ignoreCase = true) -> "TrueHD"

      // DTS 系列
      codec.contains("dtsc", ignoreCase = true) -> "DTS"
      codec.contains("dtsh", ignoreCase = true) -> "DTS-HD"
      codec.contains("dtse", ignoreCase = true) -> "DTS Express"
      codec.contains("dtsl", ignoreCase = true) -> "DTS-HD MA"

      // 其他格式
      codec.contains("opus", ignoreCase = true) -> "Opus"
      codec.contains("flac", ignoreCase = true) -> "FLAC"
      codec.contains("aac", ignoreCase = true) -> "AAC"
      codec.contains("mp3", ignoreCase = true) -> "MP3"
      // MPEG-4 Audio
      codec.contains("mp4a", ignoreCase = true) -> "AAC"
      codec.contains("vorbis", ignoreCase = true) -> "Vorbis"

      else -> null  // 不显示原始 codec
    }
  }

  /**
   * 判断是否为杜比音频
   *
   * 杜比音频包括：AC3、EAC3、TrueHD (MLPA)、AC4
   */
  private fun isDolbyAudio(codec: String?): Boolean {
    // Uses the same substrings as the Dolby branches of getCodecDisplayName, so a track labelled
    // with a Dolby name is also flagged here.
    if (codec.isNullOrEmpty()) return false
    return codec.contains("ac-3", ignoreCase = true) ||  // 杜比数字
        codec.contains("ec-3", ignoreCase = true) ||      // 杜比数字增强
        codec.contains("eac3", ignoreCase = true) ||      // 杜比数字增强
        codec.contains("ac-4", ignoreCase = true) ||      // 杜比 AC-4
        codec.contains("mlpa", ignoreCase = true)         // 杜比 TrueHD
  }

  /**
   * 判断是否为 DTS 音频
   *
   * DTS 音频包括：DTS、DTS-HD、DTS-HD Master Audio、DTS Express
   */
  private fun isDTSAudio(codec: String?): Boolean {
    if (codec.isNullOrEmpty()) return false
    // Any "dts" substring counts, which is broader than the four DTS names shown for display.
    return codec.contains("dts", ignoreCase = true)
  }

  /**
   * 获取声道数显示名称
   */
  private fun getChannelDisplayName(channels: Int): String? {
    // Examples: 6 gives 5.1声道, 10 gives 全景声, 3 gives "3声道", and 0 or a negative count gives null,
    // so no channel part appears.
    return when (channels) {
      1 -> "单声道"                 // Mono（1-channel）
      2 -> "立体声"                 // Stereo（2-channel）
      6 -> "5.1声道"                // 5.1（6-channel）
      8 -> "7.1声道"                // 7.1（8-channel）
      in 9..16 -> "全景声"         // 9-16 channels
      else -> if (channels > 0) "${channels}声道" else null  // 未知时不显示
    }
  }

  /**
   * 获取视频流列表（含 HDR/杜比视界检测）
   *
   * HDR/杜比视界检测逻辑：
   * - HDR：colorTransfer 为 ST2084 (PQ) 或 HLG，或为杜比视界
   * - 杜比视界：codec 为 dvhe、dvh1、dav1
   *
   * @return 视频流列表，每个元素包含：
   * - index: 索引
   * - groupIndex, trackIndex: 轨道位置
   * - label: 显示名称
   * - width, height: 分辨率
   * - frameRate: 帧率
   * - bitrate: 比特率
   * - codec: 编码格式
   * - selected: 是否为当前播放轨
   * - isHDR: 是否为 HDR
   * - isDolbyVision: 是否为杜比视界
   */
  @OptIn(UnstableApi::class)
  fun getVideoTracks(): List<Map<String, Any>> {
    // Built the same way as getAudioTracks: one flat list across all video groups, with its
    // positions used by setVideoTrack.
    val videoTracks = mutableListOf<Map<String, Any>>()
    val player = player ?: return videoTracks

    val tracks = player.currentTracks
    tracks.groups.forEachIndexed { groupIndex, group ->
      if (group.type == C.TRACK_TYPE_VIDEO) {
        for (i in 0 until group.length) {
          val format = group.getTrackFormat(i)

          // 检测 HDR（使用 ExoPlayer ColorInfo）
          val isHDR = isHDRVideo(format)

          // 检测杜比视界（通过 codec 检测）
          val isDolbyVision = isDolbyVision(format.codecs)

          // Width, height, frame rate and bitrate are sent raw; unset values keep Format's own
          // placeholders.
          videoTracks.add(
            mapOf(
              "index" to videoTracks.size,
              "groupIndex" to groupIndex,
              "trackIndex" to i,
              "label" to (format.label ?: buildVideoLabel(format)),
              "width" to format.width,
              "height" to format.height,
              "frameRate" to format.frameRate,
              "bitrate" to format.bitrate,
              "codec" to (format.codecs ?: ""),
              "selected" to group.isTrackSelected(i),
              "isHDR" to isHDR,
              "isDolbyVision" to isDolbyVision
            )
          )
        }
      }
    }
    return videoTracks
  }

  /**
   * 构建视频轨显示名称
   */
  private fun buildVideoLabel(format: Format): String {
    // Example: 1920x1080 at 23.976 fps and 5,000,000 bps gives "1920x1080 23fps 5000kbps", because
    // toInt truncates the frame rate.
    val parts = mutableListOf<String>()

    // 分辨率
    if (format.width > 0 && format.height > 0) {
      parts.add("${format.width}x${format.height}")
    }

    // 帧率
    if (format.frameRate > 0) {
      parts.add("${format.frameRate.toInt()}fps")
    }

    // 码率
    if (format.bitrate > 0) {
      parts.add("${format.bitrate / 1000}kbps")
    }

    return if (parts.isEmpty()) "视频轨" else parts.joinToString(" ")
  }

  /**
   * 检测 HDR 视频（使用 ExoPlayer ColorInfo）
   *
   * HDR 判断标准：
   * - colorTransfer: ST2084 (PQ) 或 HLG
   * - 或 codec 为杜比视界
   */
  @OptIn(UnstableApi::class)
  private fun isHDRVideo(format: Format): Boolean {
    // A PQ or HLG transfer is enough; otherwise the Dolby Vision codec check decides, so a track
    // without colorInfo can still count as HDR.
    val colorInfo = format.colorInfo
    if (colorInfo != null) {
      // 检查颜色传递特性（HDR 特征标识）
      val transfer = colorInfo.colorTransfer
      // PQ (SMPTE ST 2084) 和 HLG (Hybrid Log-Gamma) 都是 HDR 格式
      if (transfer == C.COLOR_TRANSFER_ST2084 || transfer == C.COLOR_TRANSFER_HLG) {
        return true
      }
    }

    // 也可通过 codec 检测杜比视界
    return isDolbyVision(format.codecs)
  }

  /**
   * 检测杜比视界视频（通过 codec）
   *
   * 杜比视界编码格式：
   * - dvhe、dvh1: Dolby Vision HEVC
   * - dav1: Dolby Vision AV1
   */
  private fun isDolbyVision(codec: String?): Boolean {
    // Substring match on the codecs string, ignoring case.
    if (codec.isNullOrEmpty()) return false
    return codec.contains("dvhe", ignoreCase = true) ||  // Dolby Vision HEVC
        codec.contains("dvh1", ignoreCase = true) ||  // Dolby Vision HEVC
        codec.contains("dav1", ignoreCase = true)     // Dolby Vision AV1
  }

  /**
   * 获取字幕轨列表（含关闭选项）
   *
   * 标签取 format.label，其次 language，再其次 "字幕 N"。
   *
   * @return 字幕轨列表，每个元素包含：
   * - index: 索引
   * - groupIndex, trackIndex: 轨道位置（关闭选项为 -1）
   * - label: 显示名称
   * - language: 语言代码
   * - mimeType: 字幕 MIME 类型
   * - selected: 是否选中
   */
  @OptIn(UnstableApi::class)
  fun getSubtitleTracks(): List<Map<String, Any>> {
    // Without a player, the list is empty and lacks even the "off" entry, so setSubtitleTrack with
    // any index other than 0 returns early.
    val subtitleTracks = mutableListOf<Map<String, Any>>()
    val player = player ?: return subtitleTracks

    // 0. 添加关闭字幕选项
    subtitleTracks.add(
      mapOf(
        "index" to 0,
        "groupIndex" to -1,
        "trackIndex" to -1,
        "label" to "关闭字幕",
        "language" to "",
        "selected" to !hasSelectedSubtitle()
      )
    )

    // 1. 获取所有字幕轨（包含内嵌字幕轨和通过 MediaItem 添加的外部字幕轨）
    val tracks = player.currentTracks
    tracks.groups.forEachIndexed { groupIndex, group ->
      if (group.type == C.TRACK_TYPE_TEXT) {
        for (i in 0 until group.length) {
          val format = group.getTrackFormat(i)
          // Falls back to label, then language, then "字幕 N", where N is this entry's own index;
          // the first real track gets "字幕 1".
          val labelName = format.label
            ?: format.language
            ?: "字幕 ${subtitleTracks.size}"
          subtitleTracks.add(
            mapOf(
              "index" to subtitleTracks.size,
              "groupIndex" to groupIndex,
              "trackIndex" to i,
              "label" to labelName,
              "language" to (format.language ?: ""),
              "mimeType" to (format.sampleMimeType ?: ""),
              "selected" to group.isTrackSelected(i)
            )
          )
        }
      }
    }

    return subtitleTracks
  }

  /**
   * 检查是否有选中的字幕轨道
   *
   * 用于确定"关闭字幕"选项的选中状态
   */
  @OptIn(UnstableApi::class)
  private fun hasSelectedSubtitle(): Boolean {
    // True if any track in any text group is selected; this drives the "selected" flag of the
    // "off" entry.
    val player = player ?: return false
    val tracks = player.currentTracks
    return tracks.groups.any { group ->
      if (group.type == C.TRACK_TYPE_TEXT) {
        (0 until group.length).any { i -> group.isTrackSelected(i) }
      } else {
        false
      }
    }
  }

  /**
   * 启动定时更新播放位置
   */
  private fun startPositionUpdates() {
    // Stopping first ensures each initialize leaves exactly one ticker running, and the counters
    // restart from zero for the new load.
    stopPositionUpdates()

    // 重置网速计算状态
    bytesTransferred.set(0L)
    lastBytesTransferred = 0L
    lastSpeedCalculationTime = System.currentTimeMillis()
    currentNetworkSpeed = 0L

    // Runs on the main looper; while player is null it sends nothing but keeps rescheduling
    // itself.
    positionUpdateRunnable = object : Runnable {
      override fun run() {
        val currentPlayer = player
        if (currentPlayer != null) {
          val now = System.currentTimeMillis()
          // The speed is recomputed only once at least 500 ms have passed; between samples, the
          // last value is resent.
          val interval = now - lastSpeedCalculationTime
          // 每 POSITION_UPDATE_INTERVAL_MS 毫秒计算一次网速
          if (interval >= POSITION_UPDATE_INTERVAL_MS) {
            // Example: 600,000 bytes over 500 ms gives 600,000 * 1000 / 500 = 1,200,000 bytes per
            // second; no new bytes gives 0.
            val current = bytesTransferred.get()
            val delta = current - lastBytesTransferred
            // 计算公式：(delta * 1000) / interval = bytes/second
            currentNetworkSpeed = if (interval > 0 && delta > 0) {
              (delta * 1000) / interval
            } else {
              0L
            }
            lastBytesTransferred = current
            lastSpeedCalculationTime = now
          }
          // As in getCurrentState, a negative (unknown) duration is sent as 0.
          val duration = if (currentPlayer.duration < 0) 0L else currentPlayer.duration
          sendEvent(mapOf(
            "event" to "position",
            "position" to currentPlayer.currentPosition,
            "duration" to duration,
            "buffered" to currentPlayer.bufferedPosition,
            "networkSpeed" to currentNetworkSpeed
          ))
        }
        // Rescheduled on every pass; only stopPositionUpdates removing the runnable ends the loop.
        handler.postDelayed(this, POSITION_UPDATE_INTERVAL_MS)
      }
    }
    // The first run is posted immediately, so an event follows right after initialize.
    handler.post(positionUpdateRunnable!!)
  }

  /**
   * 停止定时更新
   */
  private fun stopPositionUpdates() {
    // The runnable is removed before the reference is dropped; otherwise a queued run would keep
    // rescheduling itself.
    positionUpdateRunnable?.let { handler.removeCallbacks(it) }
    positionUpdateRunnable = null
  }

  /**
   * 获取音频属性
   */
  private fun getAudioAttributes(): AudioAttributes {
    // Passed with handleAudioFocus true in initialize, so the player manages focus as movie media,
    // and capture by other apps is disallowed.
    return AudioAttributes.Builder()
      .setUsage(C.USAGE_MEDIA)
      .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
      // 不允许其他应用捕获音频
      .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
      .build()
  }

  /**
   * 发送事件到 Flutter 端
   */
  private fun sendEvent(data: Map<String, Any?>) {
    // Posted without a token, so events already queued are still delivered after stop or dispose.
    handler.post(CallbackRunner(this, data, 17))
  }

  /**
   * 设置音轨（根据索引选择）
   *
   * 使用 ExoPlayer TrackSelector.setOverrideForType() 选择指定音轨
   *
   * @param index 音轨索引（参考 getAudioTracks() 返回）
   */
  @OptIn(UnstableApi::class)
  fun setAudioTrack(index: Int) {
    // Rebuilds the same flat list the caller saw, so the index must refer to the current track
    // state.
    val audioTracks = getAudioTracks()
    if (index < 0 || index >= audioTracks.size) return

    val trackInfo = audioTracks[index]
    val groupIndex = trackInfo["groupIndex"] as? Int ?: return
    val trackIndex = trackInfo["trackIndex"] as? Int ?: return

    val player = player ?: return
    // The group index comes from the list entry, and the override pins that single track within
    // it.
    val tracks = player.currentTracks

    // 获取对应轨道组
    val trackGroup = tracks.groups.getOrNull(groupIndex) ?: return

    // 设置轨道选择覆盖
    trackSelector?.let { selector ->
      selector.buildUponParameters()
        .setOverrideForType(
          TrackSelectionOverride(trackGroup.mediaTrackGroup, trackIndex)
        ).let { params ->
          selector.setParameters(params)
        }
    }

    // Logs both the flat index and the resolved position.
    Log.d(TAG, "切换音轨: index=$index, groupIndex=$groupIndex, trackIndex=$trackIndex")
  }

  /**
   * 设置视频轨（根据索引选择）
   *
   * 使用 ExoPlayer TrackSelector.setOverrideForType() 选择指定视频轨
   *
   * @param index 视频轨索引（参考 getVideoTracks() 返回）
   */
  @OptIn(UnstableApi::class)
  fun setVideoTrack(index: Int) {
    // Same lookup as setAudioTrack, against the flat list from getVideoTracks.
    val videoTracks = getVideoTracks()
    if (index < 0 || index >= videoTracks.size) return

    val trackInfo = videoTracks[index]
    val groupIndex = trackInfo["groupIndex"] as? Int ?: return
    val trackIndex = trackInfo["trackIndex"] as? Int ?: return

    val player = player ?: return
    val tracks = player.currentTracks

    // 获取对应轨道组
    val trackGroup = tracks.groups.getOrNull(groupIndex) ?: return

    // 设置轨道选择覆盖
    trackSelector?.let { selector ->
      selector.buildUponParameters()
        .setOverrideForType(
          TrackSelectionOverride(trackGroup.mediaTrackGroup, trackIndex)
        ).let { params ->
          selector.setParameters(params)
        }
    }

    // Logs only the flat index.
    Log.d(TAG, "切换视频轨: index=$index")
  }

  /**
   * curl 请求 header 透传拦截器
   *
   * 在 OkHttpClient 层全局拦截所有 HTTP(S) 请求，自动添加调用方传入的 headers。
   * 对 m3u8 响应记录内容日志。
   *
   * 生命周期：
   * - 创建：ExoPlayerManager 初始化时构造
   * - 激活：调用 setHeaders(headers) 设置 header
   * - 失效：调用 clear() 清除全局 header
   */
  @OptIn(UnstableApi::class)
  class HeaderInterceptor : Interceptor {
    /**
     * Volatile because setHeaders and clear run on the caller's thread while intercept runs on
     * OkHttp threads.
     */
    @Volatile
    private var currentHeaders: Map<String, String>? = null

    /**
     * 设置全局 header（覆盖之前的）
     *
     * 强制 Accept-Encoding=identity。
     */
    fun setHeaders(headers: Map<String, String>) {
      // An empty map is ignored and earlier headers stay active. Otherwise Accept-Encoding is
      // forced to identity and a lowercase duplicate is dropped, so {"accept-encoding": "gzip",
      // "Referer": r} becomes {"Accept-Encoding": "identity", "Referer": r}.
      if (headers.isNotEmpty()) {
        val completeHeaders = headers.toMutableMap()
        completeHeaders["Accept-Encoding"] = "identity"
        completeHeaders.remove("accept-encoding")
        currentHeaders = completeHeaders
        Log.d(TAG, "HeaderInterceptor: 设置了 ${completeHeaders.size} 个全局 header (Accept-Encoding=identity)")
      }
    }

    /**
     * 清除全局 header
     */
    fun clear() {
      // After this, intercept still forces identity encoding but injects nothing else.
      currentHeaders = null
      Log.d(TAG, "HeaderInterceptor: 已清除全局 header")
    }

    /**
     * Every request passes through here, including manifests, segments and subtitle fetches, and
     * every response is checked for playlist logging.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
      val originalRequest = chain.request()
      val headers = currentHeaders

      // Even with no stored headers, identity encoding is still forced.
      if (headers.isNullOrEmpty()) {
        val refreshedRequest = originalRequest.newBuilder()
          .header("Accept-Encoding", "identity")
          .build()
        val response = chain.proceed(refreshedRequest)
        logM3u8Content(originalRequest.url.toString(), response)
        return response
      }

      val newRequestBuilder = originalRequest.newBuilder()

      // Only Accept-Encoding overwrites; any other stored header is added just when the request
      // lacks that name, so values already set on the request win.
      for ((key, value) in headers) {
        if (key.equals("Accept-Encoding", ignoreCase = true)) {
          newRequestBuilder.header(key, value)
        } else if (originalRequest.header(key) == null) {
          newRequestBuilder.header(key, value)
        }
      }

      val newRequest = newRequestBuilder.build()
      // The count logged is the stored map size, not how many headers were actually added.
      Log.d(TAG, "HeaderInterceptor: 为 ${originalRequest.url} 添加了 ${headers.size} 个 header")

      val response = chain.proceed(newRequest)
      logM3u8Content(originalRequest.url.toString(), response)
      return response
    }

    /**
     * Treats a response as a playlist when the URL contains "m3u8" or the Content-Type mentions
     * mpegurl or m3u8. The same response object is returned whatever happens.
     */
    private fun logM3u8Content(url: String, response: Response): Response {
      val isM3u8 = url.contains(".m3u8") || url.contains("m3u8") ||
          response.header("Content-Type")?.contains("mpegurl", ignoreCase = true) == true ||
          response.header("Content-Type")?.contains("m3u8", ignoreCase = true) == true

      if (!isM3u8) return response

      // request(Long.MAX_VALUE) buffers the whole body, and reading a clone leaves the original
      // buffer unread for the player.
      try {
        val responseBody = response.body
        val source = responseBody?.source()
        source?.request(Long.MAX_VALUE)
        val buffer = source?.buffer?.clone()
        val content = buffer?.readUtf8()

        if (content != null) {
          Log.d(TAG, "=== M3U8 内容开始 ($url) ===")
          Log.d(TAG, "Content-Type: ${response.header("Content-Type")}")
          Log.d(TAG, "Content-Length: ${response.header("Content-Length")}")
          // Logs at most 50 lines; a 120-line playlist ends with a note that 70 were left out.
          for (line in content.lines().take(50)) {
            Log.d(TAG, "M3U8: $line")
          }
          if (content.lines().size > 50) {
            Log.d(TAG, "M3U8: ... (省略 ${content.lines().size - 50} 行)")
          }
          Log.d(TAG, "=== M3U8 内容结束 ===")
        }
      } catch (e: Exception) {
        // A read failure is only logged; the response still goes back to the caller.
        Log.w(TAG, "读取 m3u8 内容失败: ${e.message}")
      }

      return response
    }
  }

}
