package bridge

/**
 * Error of the chat container's Flutter API: [code], [message] and [details] come from the reply.
 */
class FlutterError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()
