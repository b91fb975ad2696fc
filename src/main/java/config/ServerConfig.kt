package config

/**
 * The proxy server's lock object; [kind] tells which configuration it belongs to.
 */
class ServerConfig(val kind: Int)
