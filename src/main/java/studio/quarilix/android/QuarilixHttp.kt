/*
 * Posts JSON over HTTPS on the IO dispatcher and returns the status code with a size-capped body
 * text.
 */
package studio.quarilix.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Unknown response fields are ignored rather than failing decoding.
 */
internal val protocolJson = Json { ignoreUnknownKeys = true }

internal suspend fun postQuarilixJson(url: URL, body: String): QuarilixHttpResponse = withContext(Dispatchers.IO) {
    val connection = url.openConnection() as HttpsURLConnection
    try {
        connection.apply {
            val payload = body.encodeToByteArray()
            requestMethod = "POST"
            // Redirects are not followed, so a 3xx code reaches the caller unchanged.
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = 15_000
            readTimeout = 30_000
            doOutput = true
            // Length is the UTF-8 byte count, which can exceed the string's character count.
            setFixedLengthStreamingMode(payload.size)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            outputStream.use { it.write(payload) }
        }
        val code = connection.responseCode
        // A 204 reads the error stream, which can be null; a null stream gives empty text.
        val stream = if (code in 200..299 && code != HttpURLConnection.HTTP_NO_CONTENT) connection.inputStream else connection.errorStream
        val text = stream?.use(::readQuarilixResponse).orEmpty()
        QuarilixHttpResponse(code, text)
    } finally {
        // Runs even when writing or reading throws.
        connection.disconnect()
    }
}

// Reads the whole body, refusing anything larger than 32 KiB.
private fun readQuarilixResponse(stream: InputStream): String {
    val buffer = ByteArray(4_096)
    val output = ByteArrayOutputStream()
    while (true) {
        val read = stream.read(buffer)
        if (read < 0) return output.toByteArray().decodeToString()
        // Checked before writing, so exactly 32768 bytes pass and one more byte throws.
        if (output.size() + read > 32 * 1024) throw IOException("Quarilix returned an oversized response")
        output.write(buffer, 0, read)
    }
}
