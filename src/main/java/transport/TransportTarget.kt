package transport

/** The destination that an upload is sent to, by name. */
class TransportTarget(@JvmField val name: String)
