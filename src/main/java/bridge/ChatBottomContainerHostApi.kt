package bridge

/**
 * The chat container's host API. It has no methods, so there is nothing to set up on a channel.
 */
interface ChatBottomContainerHostApi
