package app.proxy

import android.util.Log
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.peekpili.jar.JarLoader
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/**
 * 本地代理服务器
 * 功能：处理 DASH 视频流和普通代理请求
 */
class ProxyServer(port: Int) : NanoHTTPD(port) {
    /**
     * Holds state shared by every ProxyServer instance: the `server` and `port` fields are
     * volatile so that reads from other threads see the latest write, and `mappings` is a
     * concurrent map. The methods of this class do not read or write any of these fields.
     */
    companion object {
        // 单例实例
        @JvmField @Volatile var server: ProxyServer? = null

        // 缓存
        @JvmField val mappings = ConcurrentHashMap<Any, Any>()

        /**
         * Starts at -1 before any port value is assigned.
         */
        @JvmField @Volatile var port = -1

        // 启停服务器、读写 server 和 port 时持有的锁
        @JvmField val lock = Any()

        // 转义 JSON 中的特殊字符
        fun escapeJson(s: String): String {
            // Backslashes are doubled first so that the backslashes added by the later
            // replacements are not doubled again; for example, a quote becomes \" rather than \\".
            // Only these five characters are escaped, and every other character is copied
            // unchanged into the JSON text that proxyDash and proxyPython build.
            return s.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t")
        }
    }

    /**
     * Routes each request by the shape of its path. The order of the branches matters: "/proxy" is
     * tested first, and the video and audio paths are tested before the generic "/&type=" check,
     * which would also match them. The second branch also catches any path whose query string
     * carries a type parameter.
     */
    override fun serve(request: IHTTPSession): Response {
        val uri = request.uri
        val query = request.queryParameterString

        Log.d("ProxyServer", "收到请求: $uri?${query ?: ""}")

        // Any exception a handler lets through, such as a malformed %-escape that URLDecoder
        // rejects, becomes a 500 response that carries the exception message.
        try {
            when {
                // 普通代理请求 - 走dispatch分发逻辑（支持do=py/js/jar）
                uri.startsWith("/proxy") -> {
                    return dispatch(request)
                }
                // DASH 视频/音频流 - 走本地代理
                uri.startsWith("/type=") || request.parms.containsKey("type") -> {
                    Log.d("ProxyServer", "检测到 DASH 流请求，转发到 localProxy")
                    return proxyDash(request)
                }
                // DASH video/audio 格式
                uri.startsWith("/&type=video") || uri.startsWith("/&type=audio") -> {
                    Log.d("ProxyServer", "检测到 DASH 视频/音频流请求，转发到 localProxy")
                    return proxyDash(request)
                }
                // TS 段请求 - 走本地代理
                uri.startsWith("/&type=") || uri.contains("&type=") -> {
                    Log.d("ProxyServer", "检测到 TS 段请求，转发到 localProxy")
                    return proxyTsSegment(request)
                }

                else -> {
                    return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not Found")
                }
            }
        } catch (e: Exception) {
            Log.e("ProxyServer", "处理请求失败: ${e.message}", e)
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Error: ${e.message}")
        }
    }

    /**
     * 处理 DASH 视频/音频流代理
     * 调用 Python proxy_handler 的 handle_proxy
     */
    fun proxyDash(request: IHTTPSession): Response {
        // 合并URL参数、请求参数和请求头
        val allParams = LinkedHashMap<String, String>()
        // Parameters come from three places and are merged in this order: pairs parsed from the
        // path, then framework parameters, then request headers. A later source overwrites an
        // earlier key of the same name, and "do" is always forced to "py" at the end.
        val uri = request.uri
        
        // 从URI解析参数，格式: /&key=value&key2=value2
        val cleanUri = when {
            // Strips the leading "/&" or "/" so that the rest splits into key=value pairs. For
            // example, "/&type=video&url=a%2Fb" becomes "type=video&url=a%2Fb", which yields
            // type=video and url=a/b.
            uri.startsWith("/&") -> uri.substring(2)
            uri.startsWith("/") -> uri.substring(1)
            else -> uri
        }
        
        // Splitting on "=" with a limit of 2 keeps any further '=' characters inside the value. A
        // piece that has no '=' at all is dropped.
        cleanUri.split("&").forEach { pair ->
            val parts = pair.split("=", limit = 2)
            if (parts.size == 2) {
                allParams[parts[0]] = URLDecoder.decode(parts[1], "UTF-8")
            }
        }
        
        // 添加框架解析的表单参数
        request.parms.forEach { (key, value) ->
            allParams[key] = value ?: ""
        }
        
        // 添加请求头
        request.headers?.forEach { (key, value) ->
            allParams[key] = value ?: ""
        }
        
        // 设置 do=py
        allParams["do"] = "py"

        Log.d("ProxyServer", "DASH流代理参数: $allParams")

// 检查是否是视频或音频的 302 重定向
        val proxyType = allParams["type"]
        // The comparison is exact, so a value such as "Video" does not count as a stream and goes
        // to proxyPython instead.
        val isVideoStream = proxyType == "video"

        val isAudioStream = proxyType == "audio"

// 如果是视频或音频流，根据 Python 返回值处理
        if (isVideoStream || isAudioStream) {
            try {
                val py = Python.getInstance()
                val handlerModule = py.getModule("proxy_handler")
                // Builds a flat JSON object in which every value is a quoted string. The Python
                // side therefore receives numbers and flags as text too.
                val paramsJson = allParams.entries.joinToString(",", "{", "}") { (k, v) ->
                    "\"${escapeJson(k)}\":\"${escapeJson(v)}\""
                }
                Log.d("ProxyServer", "获取哔哩哔哩 $proxyType 流 URL")
                // handle_proxy is expected to return a list of the form [statusCode, mimeType,
                // body, headers?, escapeFlag?]. Only the first three entries are required.
                val pyResult = handlerModule.callAttr("handle_proxy", paramsJson)

                if (pyResult == null) {
                    Log.e("ProxyServer", "Python 返回 null")
                    return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Python proxy returned null")
                }

                // The list's length is checked before it is indexed, so a result with fewer than
                // three entries yields a 500 response instead of an index error.
                val resultList: List<PyObject> = pyResult.asList()
                if (resultList.size < 3) {
                    return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Invalid proxy result format")
                }

                val statusCode = resultList[0].toInt()
                val mimeType = resultList[1].toString()

                // 解析 headers 获取 302 重定向地址
                var headers: Map<String, String>? = null
                // The headers entry is optional. If converting it to a map fails, headers stays
                // null, and the response then carries no extra headers and cannot be treated as a
                // redirect.
                if (resultList.size > 3 && resultList[3] != null) {
                    try {
                        headers = mutableMapOf<String, String>().apply {
                            resultList[3].asMap().forEach { (k, v) ->
                                this[k.toString()] = v.toString()
                            }
                        }
                    } catch (e: Exception) {
                        // 解析失败时不使用 headers
                    }
                }

                // For video and audio, a 302 reply is not passed on to the client. Instead, the
                // Location target is fetched and streamed back through proxyStream, so the player
                // keeps talking only to this server. The "Location" lookup is case-sensitive.
                if (statusCode == 302 && headers != null) {
                    val location = headers["Location"]
                    if (location != null) {
                        Log.d("ProxyServer", "获取到视频 URL: ${location.take(100)}...")
                        // 使用流式代理转发视频流，支持 Range 请求
                        return proxyStream(request, location)

                    }
                }

                Log.w("ProxyServer", "Python 没有返回 302 重定向，statusCode=$statusCode")

                // 没有302，正常处理
                val htmlObj = resultList[2]
                // The escape flag is true only when a fifth entry exists and converts to the
                // integer 1. toInputStream then treats the body as base64.
                val shouldEscape = resultList.size > 4 && resultList[4]?.toInt() == 1

                val htmlInputStream = toInputStream(htmlObj, shouldEscape)

                // Status.lookup returns null for codes that NanoHTTPD has no constant for. Such
                // codes are sent to the client as 200.
                val status = Status.lookup(statusCode) ?: Status.OK
                // toInputStream returns null for a null body or a failed conversion. In that case
                // the body is sent as text from its string form instead.
                val response = if (htmlInputStream != null) {
                    newChunkedResponse(status, mimeType, htmlInputStream)
                } else {
                    newFixedLengthResponse(status, mimeType, htmlObj?.toString() ?: "")
                }

                // The Python headers are added even when the status is not 302, so a Location
                // header can still appear alongside the 302 status code.
                if (headers != null) {
                    for ((key, value) in headers) {
                        response.addHeader(key, value)
                    }
                }

                return response
            } catch (e: Exception) {
                Log.e("ProxyServer", "哔哩哔哩流代理失败: ${e.message}", e)
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Stream proxy error: ${e.message}")
            }
        }
        
        // 非视频流，调用Python handler

        return proxyPython(allParams)
    }

    /**
     * JAR代理处理
     * 调用 JarLoader 的 proxyLocal
     */
    fun proxyJar(params: LinkedHashMap<String, String>): Response {
        return try {
            Log.d("ProxyServer", "调用 JAR proxyLocal, params: $params")

            // A null result from the JAR loader is not treated as an error; the same parameter map
            // is passed to proxyPython.
            val results = JarLoader.get().proxyLocal(params)

            if (results == null) {
                Log.w("ProxyServer", "JAR proxyLocal 返回 null，尝试 Python 代理")
                return proxyPython(params)
            }

            if (results.size < 3) {
                Log.e("ProxyServer", "JAR proxyLocal 返回格式无效: size=${results.size}")
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Invalid JAR proxy result format")
            }

            // A status that is not numeric defaults to 200, and a missing MIME type defaults to
            // application/octet-stream.
            val statusCode = (results[0] as? Number)?.toInt() ?: 200
            val mimeType = results[1]?.toString() ?: "application/octet-stream"
            val body = results[2]
            // If entry 3 is not a Map, the safe cast yields null, and the response is sent without
            // extra headers or redirect handling.
            val headers = results.getOrNull(3) as? Map<String, String>

            Log.d("ProxyServer", "JAR proxyLocal 响应: statusCode=$statusCode, contentType=$mimeType")

            // 检查是否是 JAR 代理的 302 重定向
            if (statusCode == 302 && headers != null) {
                val location = headers["Location"]
                if (location != null) {
                    Log.d("ProxyServer", "JAR 代理重定向到: $location")
                    
                    // Unlike the Python video path, a JAR redirect is passed straight to the
                    // client as a 302 with an empty body. The remaining headers are copied, but
                    // Location is skipped in that loop because it was already added.
                    val response = newFixedLengthResponse(Status.FOUND, mimeType, "")
                    response.addHeader("Location", location)
                    for ((key, value) in headers) {
                        if (key != "Location") {
                            response.addHeader(key, value)
                        }
                    }
                    return response
                }
            }

            // 将body转换为InputStream
            val inputStream: java.io.InputStream? = when (body) {
                is java.io.InputStream -> body
                is ByteArray -> java.io.ByteArrayInputStream(body)
                is String -> body.toByteArray(Charsets.UTF_8).let { java.io.ByteArrayInputStream(it) }
                else -> {
                    val str = body?.toString()
                    str?.toByteArray(Charsets.UTF_8)?.let { java.io.ByteArrayInputStream(it) }
                }
            }

            val status = Status.lookup(statusCode) ?: Status.OK
            val response = if (inputStream != null) {
                newChunkedResponse(status, mimeType, inputStream)
            } else {
                newFixedLengthResponse(status, mimeType, body?.toString() ?: "")
            }

            if (headers != null) {
                for ((key, value) in headers) {
                    response.addHeader(key, value)
                }
            }

            response
        } catch (e: Exception) {
            Log.e("ProxyServer", "JAR 代理处理失败: ${e.message}", e)
            newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "JAR proxy error: ${e.message}")
        }
    }

    /**
     * 分发请求到JAR、Python或JS处理
     * 如果 do=py，则调用 Python handler
     * 如果 do=js，则转发到 JS 代理服务器
     * 如果 do=jar，则调用 JAR proxyLocal
     * 默认使用 JAR 代理
     */
    fun dispatch(request: IHTTPSession): Response {
        // 合并URL参数和POST表单参数
        val allParams = LinkedHashMap<String, String>()

        // 1. 添加GET请求参数（URL中的查询参数）
        request.parms.forEach { (key, value) ->
            allParams[key] = value ?: ""
        }

        // 2. 添加请求头
        request.headers?.forEach {
            (k, v) -> allParams[k] = v ?: ""
        }
        
        // 3. 解析POST请求body中的表单参数（NanoHTTPD 把表单 body 写进查询串，其他 body 放在 postData）
        val query = request.queryParameterString
        // Holds the raw POST body, which is needed only when the request is forwarded to a JS
        // proxy server.
        var postBody: String? = null
        if (request.method == Method.POST) {
            try {
                val postParams = mutableMapOf<String, String>()
                request.parseBody(postParams)
                // Form bodies are detected by comparing references, not text. If parseBody
                // replaced queryParameterString with a new string, that new string is treated as
                // the posted body. For example, POSTing "a=1" to "/proxy?do=js" gives postBody
                // "a=1", while the original "do=js" is still used in the forwarded URL.
                postBody = postParams["postData"] ?: request.queryParameterString.takeIf { it !== query }
                (postParams + request.parms).forEach { (key, value) ->
                    allParams[key] = value
                }
            } catch (e: Exception) {
                // If parsing the body fails, only a warning is logged. Dispatch then continues
                // with the parameters and headers that were already merged.
                Log.w("ProxyServer", "解析POST body失败: ${e.message}")
            }
        }

        Log.d("ProxyServer", "代理参数: $allParams")

        // 检查 do 参数决定使用哪个代理
        val doType = allParams["do"] ?: "jar"  // 默认使用 jar 代理

        // 根据 do 参数分发
        return when (doType) {
            "py" -> proxyPython(allParams)
            "jar" -> proxyJar(allParams)
            "js" -> {
                // 转发到 JS 代理服务器，依次尝试端口 9979 到 9999
                try {
                    var result: Response? = null
                    // Tries the 21 ports from 9979 to 9999 in turn and stops at the first one that
                    // returns a response. A refused connection, and also any other exception such
                    // as a read timeout, moves the loop on to the next port.
                    for (p in 9979 until 10000) {
                        var connection: java.net.HttpURLConnection? = null
                        try {
                            // Uses the query string captured before parseBody ran, so form fields
                            // from a POST body travel only in the forwarded body, not in the URL.
                            val url = "http://127.0.0.1:$p/proxy?${query ?: ""}"
                            Log.d("ProxyServer", "尝试转发 JS 代理请求到端口 $p: $url")

                            connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                            connection.setRequestMethod(request.method.name)
                            connection.setConnectTimeout(5000)
                            connection.setReadTimeout(60000)
                            connection.doInput = true

                            // 复制请求头
                            request.headers?.forEach { (k, v) ->
                                if (!listOf("host", "content-length", "transfer-encoding").contains(k.lowercase())) {
                                    connection.setRequestProperty(k, v)
                                }
                            }

                            // 转发 POST body
                            if (postBody != null) {
                                connection.doOutput = true
                                // The body is written as UTF-8, which is the default for Kotlin's
                                // toByteArray(). Setting doOutput before writing makes the
                                // connection send a request body.
                                connection.outputStream.use { it.write(postBody.toByteArray()) }
                            }

                            // Reading responseCode sends the request. A port with nothing
                            // listening throws ConnectException at this point or when the stream
                            // is opened.
                            val code = connection.responseCode
                            val contentType = connection.contentType ?: "application/octet-stream"

                            Log.d("ProxyServer", "JS 代理响应: code=$code, contentType=$contentType")

                            // 读取完整响应体
                            val bodyStream = if (code >= 400) {
                                connection.errorStream
                            } else {
                                connection.inputStream
                            }
                            // The whole reply is buffered in memory. This gives the fixed length
                            // needed below and lets the finally block disconnect without cutting
                            // off the body.
                            val responseBody = bodyStream?.readBytes() ?: byteArrayOf()
                            bodyStream?.close()

                            Log.d("ProxyServer", "JS 代理响应体大小: ${responseBody.size} 字节")

                            val status = Status.lookup(code) ?: Status.OK
                            val inputStream = java.io.ByteArrayInputStream(responseBody)
                            val response = newFixedLengthResponse(status, contentType, inputStream, responseBody.size.toLong())

                            // 复制响应头
                            val responseHeaders = connection.headerFields
                            if (responseHeaders != null) {
                                for ((key, value) in responseHeaders) {
                                    // The null key holds the HTTP status line and is skipped.
                                    // Length and connection headers are left for NanoHTTPD to set,
                                    // and only the first value of each header is copied, so
                                    // repeated headers such as several Set-Cookie lines keep just
                                    // one value.
                                    if (key != null && !listOf("content-length", "transfer-encoding", "connection").contains(key.lowercase())) {
                                        value?.firstOrNull()?.let { response.addHeader(key, it) }
                                    }
                                }
                            }

                            result = response
                            break
                        } catch (e: java.net.ConnectException) {
                            Log.d("ProxyServer", "端口 $p 连接失败，尝试下一个端口")
                        } catch (innerE: Exception) {
                            Log.w("ProxyServer", "转发到端口 $p 失败: ${innerE.message}")
                        } finally {
                            connection?.disconnect()
                        }
                    }
                    // If no port produced a response, the result is a 503.
                    result ?: run {
                        Log.e("ProxyServer", "无法找到 JS 代理服务器")
                        newFixedLengthResponse(Status.SERVICE_UNAVAILABLE, "text/plain", "JS proxy server not available")
                    }
                } catch (e: Exception) {
                    Log.e("ProxyServer", "JS 代理处理失败: ${e.message}", e)
                    newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "JS proxy error: ${e.message}")
                }
            }
            else -> proxyJar(allParams)
        }
    }

    /**
     * 使用 Python 代理处理请求
     */
    fun proxyPython(params: LinkedHashMap<String, String>): Response {
        // Follows the same result format as the stream branch of proxyDash. The difference is that
        // a 302 with a Location header is returned to the client as a real redirect instead of
        // being fetched here.
        return try {
            val py = Python.getInstance()
            val handlerModule = py.getModule("proxy_handler")
            
            // 将参数转换为JSON字符串
            val paramsJson = params.entries.joinToString(",", "{", "}") { (k, v) ->
                "\"${escapeJson(k)}\":\"${escapeJson(v)}\""
            }
            Log.d("ProxyServer", "调用 Python localProxy, params: $paramsJson")
            
            // 调用 handle_proxy 处理代理请求
            val pyResult = handlerModule.callAttr("handle_proxy", paramsJson)
            
            if (pyResult == null) {
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Python proxy returned null")
            }
            
            // 解析结果: [statusCode, mimeType, body, headers, shouldEscape]
            val resultList: List<PyObject> = pyResult.asList()
            if (resultList.size < 3) {
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Invalid proxy result format")
            }

            val statusCode = resultList[0].toInt()
            val mimeType = resultList[1].toString()
            // A fifth entry equal to 1 marks the body as base64 text that must be decoded before
            // it is sent.
            val shouldEscape = resultList.size > 4 && resultList[4]?.toInt() == 1

            // 处理 body
            val htmlObj = resultList[2]
            // The body stream is built before the status is checked, so it is created even when a
            // redirect response will be used in its place.
            val htmlInputStream = toInputStream(htmlObj, shouldEscape)

            // 解析 headers
            var headers: Map<String, String>? = null
            // Entry 3 is optional, and if it cannot be turned into a map, the response simply
            // carries no extra headers.
            if (resultList.size > 3 && resultList[3] != null) {
                try {
                    headers = mutableMapOf<String, String>().apply {
                        resultList[3].asMap().forEach { (k, v) ->
                            this[k.toString()] = v.toString()
                        }
                    }
                } catch (e: Exception) {
                    // 解析失败时不使用 headers
                }
            }

            // 检查是否是代理的 302 重定向
            if (statusCode == 302 && headers != null) {
                val location = headers["Location"]

                if (location != null) {
                    // 创建重定向响应
                    val response = newFixedLengthResponse(Status.FOUND, mimeType, "")
                    response.addHeader("Location", location)

                    // 添加其他 headers
                    for ((key, value) in headers) {
                        if (key != "Location") {
                            response.addHeader(key, value)
                        }
                    }

                    return response

                }
            }

            // 普通响应
            val status = Status.lookup(statusCode) ?: Status.OK

            // A stream is sent with chunked encoding. When no stream could be built, the body's
            // string form is sent with a fixed length.
            val response = if (htmlInputStream != null) {

            newChunkedResponse(status, mimeType, htmlInputStream)
            } else {
                newFixedLengthResponse(status, mimeType, htmlObj?.toString() ?: "")
            }

            // 添加自定义 headers
            if (headers != null) {
                for ((key, value) in headers) {
                    response.addHeader(key, value)
                }
            }

            return response
        } catch (e: Exception) {
            Log.e("ProxyServer", "Python 代理处理失败: ${e.message}", e)
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Python proxy error: ${e.message}")
        }
    }

    /**
     * 将 Python 返回的 body 转换为 InputStream
     */
    fun toInputStream(body: PyObject?, shouldEscape: Boolean): java.io.ByteArrayInputStream? {
        // The Python type string is checked first, so a bytes object is copied as raw bytes no
        // matter what the escape flag says.
        if (body == null) return null
        
        try {
            val bodyType = body.type().toString()
            val javaObj = body.toString()
            
            return when {
                bodyType.contains("bytes") -> {
                    val bytes = body.toJava(ByteArray::class.java)
                    java.io.ByteArrayInputStream(bytes)
                }
                // Handles data-URL style text by decoding only the part after "base64,". For
                // example, "data:video/mp4;base64,AAAA" decodes "AAAA". If no escape flag is set,
                // such text is sent unchanged as UTF-8.
                javaObj.contains("base64,") && shouldEscape -> {
                    val base64Data = javaObj.split("base64,")[1]
                    val bytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT)
                    java.io.ByteArrayInputStream(bytes)
                }
                shouldEscape -> {
                    // With the flag set and no "base64," marker, the whole string is decoded as
                    // base64.
                    val bytes = android.util.Base64.decode(javaObj, android.util.Base64.DEFAULT)
                    java.io.ByteArrayInputStream(bytes)
                }
                else -> {
                    java.io.ByteArrayInputStream(javaObj.toByteArray(Charsets.UTF_8))
                }
            }
        } catch (e: Exception) {
            // Invalid base64 or a conversion error ends up here. The resulting null makes the
            // callers fall back to sending the body's string form as text.
            Log.e("ProxyServer", "获取输入流失败: ${e.message}")
            return null
        }
    }

    /**
     * 流式代理 - 使用 native HttpURLConnection 实现流式转发
     * 支持视频拖动（HTTP Range 请求）
     * 不缓存，每次请求重新流式转发
     */
    fun proxyStream(request: IHTTPSession, url: String): Response {
        return try {
            Log.d("ProxyServer", "流式代理请求: ${url.take(100)}...")

            // Opens a fresh upstream connection for every request, including each seek, with no
            // caching. Redirects from the upstream server are followed by the connection itself.
            val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 60000
            connection.doInput = true
            connection.instanceFollowRedirects = true

            // 设置 Origin、Referer 和 User-Agent
            connection.setRequestProperty("Origin", "https://www.bilibili.com")
            connection.setRequestProperty("Referer", "https://www.bilibili.com")
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:130.0) Gecko/20100101 Firefox/130.0")

            // 复制 Range 头（支持视频拖动）
            request.headers?.get("range")?.let {
                connection.setRequestProperty("Range", it)
                Log.d("ProxyServer", "设置 Range 头: $it")
            }

            val statusCode = connection.responseCode
            val contentType = connection.contentType ?: "application/octet-stream"
            // contentLengthLong is -1 when the upstream server sends no length.
            val contentLength = connection.contentLengthLong

            Log.d("ProxyServer", "流代理响应: code=$statusCode, contentType=$contentType, contentLength=$contentLength")

            val inputStream = if (statusCode >= 400) {
                connection.errorStream
            } else {
                connection.inputStream
            }

            if (inputStream == null) {
                connection.disconnect()
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "No input stream")
            }

            // 创建流式响应 - 不预读数据
            // 如果有 content-length，使用固定长度；否则使用 chunked 编码
            val status = when (statusCode) {
                200 -> Status.OK
                206 -> Status.PARTIAL_CONTENT
                else -> Status.lookup(statusCode) ?: Status.OK
            }

            // Only a positive length gives a fixed-length response. A length of 0 or -1 falls back
            // to chunked encoding.
            val response = if (contentLength > 0) {
                // 有 content-length，使用固定长度响应
                newFixedLengthResponse(status, contentType, inputStream, contentLength)
            } else {
                // 无 content-length，使用流式响应（chunked）
                newChunkedResponse(status, contentType, inputStream)
            }

            // 复制所有响应头（除了 transfer-encoding 和 connection）
            val excludeHeaders = arrayOf("transfer-encoding", "connection")
            // Copies headers such as Content-Range and Accept-Ranges so that the player can keep
            // making range requests. The null status-line key is skipped, and only the first value
            // of each header is kept.
            connection.headerFields?.forEach { (key, values) ->
                if (key != null && key.lowercase() !in excludeHeaders) {
                    values?.firstOrNull()?.let { value ->
                        response.addHeader(key, value)
                    }
                }
            }

            // 注意：此处不断开 connection，响应体仍需从中读取
            return response
        } catch (e: Exception) {
            Log.e("ProxyServer", "流式代理请求失败: ${e.message}", e)
            // Failures while connecting or reading the upstream status become a 500 response
            // carrying the exception message.
            newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Stream proxy error: ${e.message}")
        }
    }

    /**
     * 处理 TS 段请求代理
     * 支持 /&type=... 等格式
     */
    fun proxyTsSegment(request: IHTTPSession): Response {
        // 合并URL参数和POST表单参数
        val allParams = LinkedHashMap<String, String>()
        val uri = request.uri
        
        // 从URI解析参数，格式: /&key=value&key2=value2
        val cleanUri = when {
            uri.startsWith("/&") -> uri.substring(2)
            uri.startsWith("/") -> uri.substring(1)
            else -> uri
        }
        
        // TS 段的特殊处理：url= 之后的全部内容作为 url 参数，不做解码
        val urlIdx = cleanUri.indexOf("url=")
        if (urlIdx >= 0) {
            // Ends one character before "url=" to drop the '&' separator. When "url=" starts the
            // string, there are no earlier pairs to parse.
            val beforeUrl = if (urlIdx > 0) cleanUri.substring(0, urlIdx - 1) else ""
            val afterUrl = cleanUri.substring(urlIdx + 4) // 跳过 "url="
            
            if (beforeUrl.isNotEmpty()) {
                beforeUrl.split("&").forEach { pair ->
                    val eqIdx = pair.indexOf('=')
                    // A pair is kept only if it has at least one character before its first '='.
                    // Pieces with an empty key or no '=' at all are dropped.
                    if (eqIdx > 0) {
                        allParams[pair.substring(0, eqIdx)] = URLDecoder.decode(pair.substring(eqIdx + 1), "UTF-8")
                    }
                }
            }
            
            // The url value is stored exactly as it appears in the path, with no percent-decoding.
            allParams["url"] = afterUrl
        } else {
            // Without a "url=" marker, the whole string is split on '&' and each value is
            // percent-decoded.
            cleanUri.split("&").forEach { pair ->
                val eqIdx = pair.indexOf('=')
                if (eqIdx > 0) {
                    allParams[pair.substring(0, eqIdx)] = URLDecoder.decode(pair.substring(eqIdx + 1), "UTF-8")
                }
            }
        }
        
        // 添加框架解析的表单参数
        request.parms.forEach { (key, value) ->
            // 跳过url，因为已经从URI解析了
            if (key == "url" && allParams.containsKey("url")) return@forEach
            // A url taken from the framework parameters is used only when the path did not already
            // supply one. Every other framework parameter overwrites any path value with the same
            // name.
            allParams[key] = value ?: ""
        }
        
        // 添加请求头
        request.headers?.forEach { (key, value) ->
            allParams[key] = value ?: ""
        }
        
        // 设置 do=py
        allParams["do"] = "py"
        
        // Headers were merged last, before "do", so a header can still overwrite a same-named path
        // or framework parameter, including url.
        Log.d("ProxyServer", "TS段代理参数: $allParams")
        
        // 调用 proxyPython 处理
        return proxyPython(allParams)
    }
}
