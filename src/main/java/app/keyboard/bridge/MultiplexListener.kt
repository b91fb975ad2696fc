/*
 * Routes many unrelated callback interfaces through one class. Each override casts the
 * constructor's target to the type that callback needs. View visiting tests a view against an
 * array of classes, cue consumption appends to a list builder, and node visiting appends node text
 * to a StringBuilder. The HTTP event factory and the error wrapper hand back the target itself,
 * and key-event replies unpack a JSON flag for a callback held inside a nested listener. Method
 * calls with kind 6 run app-level commands against the main activity, while any other kind goes to
 * the player plugin, so each instance must be built with a target of the type its callback casts
 * to, or that callback throws ClassCastException.
 */
package app.keyboard.bridge

import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import insets.InsetsHolder
import insets.InsetsItem
import androidx.core.graphics.Insets
import io.flutter.util.ViewUtils
import io.flutter.embedding.android.KeyboardManager
import app.proxy.ProxyServer
import app.proxy.SpiderCallTask
import app.tasks.TaskRunner
import errors.ErrorWrapper
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel
import messages.ErrorEnvelope
import messages.PigeonError
import android.app.PictureInPictureParams
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.media3.common.util.Consumer
import androidx.media3.extractor.text.CuesWithTiming
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.example.peekpili.MainActivity
import com.example.peekpili.exoplayer.ExoPlayerPlugin
import com.google.common.collect.ImmutableList
import okhttp3.Call
import okhttp3.EventListener
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.nodes.CDataNode
import org.jsoup.nodes.Comment
import org.jsoup.nodes.DataNode
import org.jsoup.nodes.Node
import org.jsoup.select.NodeVisitor

/**
 * Holds target as Any and casts it on every call, so one instance is only usable through the
 * interface its target fits; kind decides between the activity commands and player dispatch in
 * onMethodCall.
 */
class MultiplexListener(private val target: Any, private val kind: Int) :
    ViewUtils.ViewVisitor,
    OnApplyWindowInsetsListener,
    ErrorWrapper,
    BasicMessageChannel.Reply<Any?>,
    MethodCallHandler,
    Consumer<CuesWithTiming>,
    NodeVisitor,
    EventListener.Factory {
    /**
     * Returns true as soon as the view is an instance of any class in the target array; an empty
     * array yields false, and array order only changes how early the loop stops.
     */
    override fun run(view: View): Boolean {
        @Suppress("UNCHECKED_CAST")
        val types = target as Array<out Class<out View>>
        for (type in types) {
            if (type.isInstance(view)) return true
        }
        return false
    }

    /**
     * Each batch of cues is appended to the target builder, which keeps insertion order, so the
     * built list follows the order in which the consumer was called.
     */
    override fun accept(it: CuesWithTiming) {
        when (kind) {
            else -> @Suppress("UNCHECKED_CAST")
            (target as ImmutableList.Builder<CuesWithTiming>).add(it)
        }
    }

    /**
     * The target is another MultiplexListener whose own target is the handled-callback, so this
     * reply unwraps two levels before answering. A null response reports false, and a message such
     * as {"handled":true} reports true.
     */
    override fun reply(response: Any?) {
        val multiplex = target as MultiplexListener
        var handled = false
        if (response != null) {
            try {
                // getBoolean throws JSONException when the key is missing or can't be read as a
                // boolean; the catch only logs, so handled stays false and the callback is still
                // invoked.
                handled = (response as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (multiplex.target as KeyboardManager.Responder.OnKeyEventHandledCallback).onKeyEventHandled(handled)
    }

    /**
     * Hands IME-supplied content to the target view through the receive-content pipeline and
     * returns true only when performReceiveContent leaves nothing over, that is, when it returns
     * null.
     */
    fun commitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?
    ): Boolean {
        val view = target as View
        var opts = opts
        // Read permission on the content URI is requested only on API 25 and up with the
        // grant-read flag set; otherwise the content goes on without a request and opts stays as
        // passed.
        if (Build.VERSION.SDK_INT >= 25 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                // A failed permission request refuses the content outright, so the view is never
                // asked to receive it.
                return false
            }
            // The unwrapped platform object is stored in the extras under a fixed key so whoever
            // receives the content can recover it.
            val inputContentInfoParcelable =
                inputContentInfo.unwrap() as Parcelable?
            opts = if (opts == null) Bundle() else Bundle(opts)
            opts.putParcelable(
                "androidx.core.view.extra.INPUT_CONTENT_INFO",
                inputContentInfoParcelable
            )
        }
        val api = inputContentInfo
        // Builds a single-item clip from the content URI and its description, and the builder tags
        // it as coming from an input method.
        val clip = ClipData(
            api.description,
            ClipData.Item(api.contentUri)
        )
        val builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        // The link URI and the extras may each be null and are set exactly as given.
        builder.setLinkUri(api.linkUri)
        builder.setExtras(opts)
        return ViewCompat.performReceiveContent(view, builder.build()) == null
    }

    /**
     * The error argument is ignored, so every error maps to the same target, which must already be
     * an ErrorEnvelope.
     */
    override fun wrapError(error: PigeonError): Any {
        return target as ErrorEnvelope
    }

    /**
     * On each dispatch it recomputes two inset sets and pushes them to the holder's items only
     * when either differs from what the holder last stored, so repeated identical dispatches cause
     * no updates.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val holder = target as InsetsHolder
        val items = holder.items
        val insetsImpl = insets
        // Visible and visibility-ignoring insets for the type masks 519 and 64
        val systemInsets = Insets.min(
            insetsImpl.getInsets(519),
            insetsImpl.getInsets(64)
        )
        // The same pairing but ignoring visibility, so bars that are currently hidden still count
        // toward this set.
        val altInsets = Insets.min(
            insetsImpl.getInsetsIgnoringVisibility(519),
            insetsImpl.getInsetsIgnoringVisibility(64)
        )
        // Insets compares by value, so a new but equal object does not trigger the update loop.
        if (systemInsets != holder.insets || altInsets != holder.altInsets) {
            // If the insets have changed, broadcast update() calls to all children.
            holder.insets = systemInsets
            holder.altInsets = altInsets
            // Walks the items from last to first, and each item gets both values before its
            // update() runs.
            for (i in items.indices.reversed()) {
                // Every entry must be an InsetsItem; a cast failure midway leaves the holder and
                // the earlier items already changed.
                val item = items[i] as InsetsItem
                item.insets = systemInsets
                item.altInsets = altInsets
                item.update()
            }
        }
        // The incoming insets are returned unchanged, so nothing is consumed here.
        return insets
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result
    ) {
        // With kind 6, each recognised method either answers result once or hands it to a task,
        // then returns. A null or unmatched method name falls through to notImplemented, and any
        // other kind forwards the call untouched to the player plugin.
        when (kind) {
            6 -> {
                val activity = target as MainActivity
                // Default for missing numeric arguments in the antifraud branch. oid, rpid, root,
                // parent and ctime read it before a uid may replace it, so they stay 0 when
                // absent, and uid falls back to 0 too.
                var number: Number = 0L
                val method = call.method
                if (method != null) {
                    when (method) {
                        "restartApp" -> {
                            // A missing delay defaults to 1000 ms. Because the task is only posted
                            // to the main looper, success is sent back before it runs.
                            val delay = call.argument<Int>("delay")
                            val delayMs = delay ?: 1000
                            Handler(Looper.getMainLooper()).postDelayed(TaskRunner(activity, 11), delayMs.toLong())
                            result.success(true)
                            return
                        }
                        "enterImmersiveMode" -> {
                            // Hides the keyboard for the focused view's window, or for the decor
                            // view's window when nothing has focus.
                            val manager = activity.getSystemService("input_method") as InputMethodManager
                            val currentFocus = activity.currentFocus
                            if (currentFocus != null) {
                                manager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                            } else {
                                manager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
                            }
                            // 51: always hidden soft input, adjust nothing
                            activity.window.setSoftInputMode(51)
                            // exitImmersiveMode clears this flag and sets adjust-resize rather
                            // than restoring any earlier mode.
                            activity.window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                            result.success(true)
                            return
                        }
                        "linkVerifySettings" -> {
                            // The package: URI points each settings screen at this app.
                            val uri = Uri.parse("package:" + activity.packageName)
                            try {
                                // API 31 and up has a public action for the open-by-default page,
                                // while older versions name the settings activity explicitly. If
                                // that launch throws, the app details page is opened instead.
                                val intent = if (Build.VERSION.SDK_INT >= 31) {
                                    Intent("android.settings.APP_OPEN_BY_DEFAULT_SETTINGS", uri)
                                } else {
                                    Intent("android.intent.action.MAIN", uri)
                                        .setClassName(
                                            "com.android.settings",
                                            "com.android.settings.applications.InstalledAppOpenByDefaultActivity"
                                        )
                                }
                                activity.startActivity(intent)
                            } catch (e: Throwable) {
                                activity.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri))
                            }
                            result.success(true)
                            return
                        }
                        "getProxyPort" -> {
                            result.success(ProxyServer.port)
                            return
                        }
                        "executeCode" -> {
                            try {
                                // A missing and an empty code string are treated alike and
                                // rejected with INVALID_CODE before Python is touched.
                                val code = call.argument<String>("code") ?: ""
                                if (code.length == 0) {
                                    result.error("INVALID_CODE", "\u4ee3\u7801\u4e0d\u80fd\u4e3a\u7a7a", null)
                                    return
                                }
                                // Runs on the calling thread. Any failure here, including a
                                // missing module or function, is caught below.
                                val instance = Python.getInstance()
                                val module: PyObject = instance.getModule("test")
                                // The Python result is stringified and trimmed, so "42\n" comes
                                // back as "42".
                                val output = module.callAttr("execute_code", code).toString().trim()
                                result.success(mapOf("textOutputOrError" to output))
                                return
                            } catch (e: Exception) {
                                // Failures still go through success under the same key, using the
                                // message or, when it is null, toString, after a fixed prefix, so
                                // the caller reads one field for both outcomes.
                                val message = e.message
                                val text = "\u6267\u884c\u9519\u8bef: " + (message ?: e.toString())
                                result.success(mapOf("textOutputOrError" to text))
                                return
                            }
                        }
                        "prepareProxySpider" -> {
                            // The task runs on the activity's executor and receives result, so
                            // this branch does not reply itself.
                            activity.executor.execute(SpiderCallTask(call, activity, result, 0))
                            return
                        }
                        "back" -> {
                            // Starting the home category moves the app to the background without
                            // finishing the activity.
                            val intent = Intent("android.intent.action.MAIN")
                            intent.addCategory("android.intent.category.HOME")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.startActivity(intent)
                            result.success(true)
                            return
                        }
                        "exit" -> {
                            // Both activity flags are set before finish() is called.
                            activity.finishAllowed = true
                            activity.proxyStarted = true
                            activity.finish()
                            result.success(true)
                            return
                        }
                        "exitImmersiveMode" -> {
                            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                            result.success(true)
                            return
                        }
                        "music" -> {
                            // title may be null and is sent as both the query and the title extra;
                            // artist and album are added only when present.
                            val title = call.argument<String>("title")
                            val intent = Intent("android.intent.action.MEDIA_SEARCH")
                            intent.putExtra("query", title)
                            intent.putExtra("android.intent.extra.title", title)
                            val artist = call.argument<String>("artist")
                            if (artist != null) {
                                intent.putExtra("android.intent.extra.artist", artist)
                            }
                            val album = call.argument<String>("album")
                            if (album != null) {
                                intent.putExtra("android.intent.extra.album", album)
                            }
                            intent.addCategory("android.intent.category.DEFAULT")
                            try {
                                // Launches only when a default-category activity resolves. Errors
                                // from resolving or launching are swallowed, and control moves on
                                // to the next action.
                                if (activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    activity.startActivity(intent)
                                    result.success(true)
                                    return
                                }
                            } catch (e: Throwable) {
                            }
                            // Fall back to the play-from-search action
                            try {
                                // Reuses the same intent and extras, changing only the action.
                                intent.action = "android.media.action.MEDIA_PLAY_FROM_SEARCH"
                                if (activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    activity.startActivity(intent)
                                    result.success(true)
                                    return
                                }
                            } catch (e: Throwable) {
                            }
                            // false means neither action found a handler or both attempts threw.
                            result.success(false)
                            return
                        }
                        "setPipAutoEnterEnabled" -> {
                            // Below API 31 nothing is set but true is still returned, and a
                            // missing autoEnable turns auto-enter off.
                            if (Build.VERSION.SDK_INT >= 31) {
                                val builder: PictureInPictureParams.Builder = PictureInPictureParams.Builder()
                                val autoEnable = call.argument<Boolean>("autoEnable")
                                activity.setPictureInPictureParams(
                                    builder.setAutoEnterEnabled(autoEnable ?: false).build()
                                )
                            }
                            result.success(true)
                            return
                        }
                        "pythonCall" -> {
                            try {
                                // Only get_python_version is recognised; any other name, including
                                // the empty default, gets UNKNOWN_FUNCTION. A non-map argument
                                // payload is treated as empty.
                                val function = call.argument<String>("function") ?: ""
                                val arguments = call.arguments
                                val map = if (arguments is Map<*, *>) arguments else null
                                val args: Map<*, *> = map ?: emptyMap<Any?, Any?>()
                                val params = LinkedHashMap<Any?, Any?>()
                                for (entry in args.entries) {
                                    // A non-string key fails this cast, and the outer catch
                                    // reports it as PYTHON_ERROR.
                                    if (entry.key as String? != "function") {
                                        params[entry.key] = entry.value
                                    }
                                }
                                val instance = Python.getInstance()
                                val module: PyObject = instance.getModule("test")
                                if (function == "get_python_version") {
                                    try {
                                        val versionInfo = module.callAttr("get_python_version").toString()
                                        // The version field is fixed text; only version_info comes
                                        // from Python.
                                        val info = mapOf(
                                            "version" to "Python \u5df2\u52a0\u8f7d",
                                            "version_info" to versionInfo,
                                            "platform" to "Android"
                                        )
                                        result.success(info)
                                        return
                                    } catch (e: Exception) {
                                        val text = "\u83b7\u53d6\u7248\u672c\u4fe1\u606f\u5931\u8d25: " + e.message
                                        result.error("PYTHON_ERROR", text, null)
                                        return
                                    }
                                }
                                result.error("UNKNOWN_FUNCTION", "Unknown Python function: " + function, null)
                                return
                            } catch (e: Exception) {
                                result.error("PYTHON_ERROR", e.message, null)
                                return
                            }
                        }
                        "biliSendCommAntifraud" -> {
                            try {
                                // Plain integer fields default to 0. Long fields are read as
                                // Number so either an Int or a Long from the channel works, then
                                // widened with toLong(), so an oid sent as Int 123 becomes 123L.
                                val action = call.argument<Int>("action") ?: 0
                                val oid = call.argument<Number>("oid") ?: number
                                val type = call.argument<Int>("type") ?: 0
                                val rpid = call.argument<Number>("rpid") ?: number
                                val root = call.argument<Number>("root") ?: number
                                val parent = call.argument<Number>("parent") ?: number
                                val ctime = call.argument<Number>("ctime") ?: number
                                val commentText = call.argument<String>("comment_text") ?: ""
                                val pictures = call.argument<String>("pictures")
                                val sourceId = call.argument<String>("source_id") ?: ""
                                val uid = call.argument<Number>("uid")
                                if (uid != null) {
                                    number = uid
                                }
                                // Missing cookies become an empty list, copied into an ArrayList
                                // because putStringArrayListExtra takes that type.
                                val cookies = call.argument<List<String>>("cookies") ?: emptyList()
                                val intent = Intent()
                                // Targets a fixed activity in another package by explicit
                                // component without a resolution check; if it can't be started,
                                // startActivity throws and the reply is false.
                                intent.component = ComponentName(
                                    "icu.freedomIntrovert.biliSendCommAntifraud",
                                    "icu.freedomIntrovert.biliSendCommAntifraud.ByXposedLaunchedActivity"
                                )
                                intent.putExtra("action", action)
                                intent.putExtra("oid", oid.toLong())
                                intent.putExtra("type", type)
                                intent.putExtra("rpid", rpid.toLong())
                                intent.putExtra("root", root.toLong())
                                intent.putExtra("parent", parent.toLong())
                                intent.putExtra("ctime", ctime.toLong())
                                intent.putExtra("comment_text", commentText)
                                if (pictures != null) {
                                    intent.putExtra("pictures", pictures)
                                }
                                intent.putExtra("source_id", sourceId)
                                intent.putExtra("uid", number.toLong())
                                intent.putStringArrayListExtra("cookies", ArrayList(cookies))
                                activity.startActivity(intent)
                                result.success(true)
                            } catch (e: Exception) {
                                result.success(false)
                            }
                            return
                        }
                        "testSpider" -> {
                            // Differs from prepareProxySpider only in the last task constructor
                            // argument.
                            activity.executor.execute(SpiderCallTask(call, activity, result, 1))
                            return
                        }
                    }
                }
                result.notImplemented()
            }

            else -> ExoPlayerPlugin.dispatchMethodCall(
                target as ExoPlayerPlugin,
                call,
                result
            )
        }
    }

    /**
     * Returns the same target listener for every call, so one listener receives the events of all
     * calls.
     */
    override fun create(call: Call): EventListener {
        return target as EventListener
    }

    /**
     * Appends the raw text of data, comment and CDATA nodes in visit order, and other nodes add
     * nothing; for example, a comment "a" followed by a script holding "b" yields "ab".
     */
    override fun head(node: Node, depth: Int) {
        (target as StringBuilder).append(when (node) { is DataNode -> node.wholeData; is Comment -> node.data; is CDataNode -> node.wholeText; else -> "" })
    }
}
