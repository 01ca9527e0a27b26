/*
 * Holds a call's status, where code zero is success, and its response headers. get matches the
 * key's name exactly and case-sensitively, takes the first match, and passes its value's US-ASCII
 * bytes to the key's marshaller; no match gives null.
 */
package rpc

data class RpcStatus(val code: Int, val description: String?) {
    fun isOk() = code == 0
}

class MetadataKey<T>(val name: String, val marshaller: (ByteArray) -> T)

// Response headers, as name/value pairs.
class RpcMetadata(vararg headers: Pair<String, String>) {
    private val headers = headers.toList()

    val size get() = headers.size

    fun nameAt(i: Int): ByteArray = headers[i].first.toByteArray(Charsets.ISO_8859_1)

    fun <T> get(key: MetadataKey<T>): T? =
        headers.firstOrNull { it.first == key.name }?.let { key.marshaller(it.second.toByteArray(Charsets.US_ASCII)) }

    companion object {
        val asciiMarshaller: (ByteArray) -> String = { String(it, Charsets.US_ASCII) }
    }
}
