/*
 * Talks to a single relay origin to get an installation key, create or join a paired session, list
 * finished incoming files, and move file bytes in 4 MiB parts that can resume after a failure.
 * Every call goes through the shared Ktor client and then json(), which turns any non-2xx status
 * into an error carrying the relay's "error" text. The string, number and id helpers raise an
 * error when a field is missing or malformed. Uploads resume from the offset the relay reports,
 * and downloads resume from the size of the local file. Callers receive progress as an absolute
 * byte offset.
 */
package studio.quarilix

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.use

/** Resumable authenticated upload/download transfer through one HTTPS relay. */
class WirelessRelay(configuredOrigin: String) {
    private val origin: String = configuredOrigin.trimEnd('/').also { value ->
        val url = runCatching { Url(value) }.getOrNull()
        require(
            url != null && value.isNotBlank() &&
                (url.protocol == URLProtocol.HTTPS || (url.protocol == URLProtocol.HTTP && url.host in localHosts)) &&
                url.encodedPath in setOf("", "/") &&
                url.parameters.isEmpty() && url.fragment.isEmpty() &&
                url.user == null && url.password == null,
        ) {
            "Set the Quarilix HTTPS relay to use wireless transfers."
        }
    }

    /**
     * Redirects are not followed, and a 3xx status is not a success, so json() turns a redirect
     * into an error.
     */
    private val client = HttpClient {
        followRedirects = false
        // The request timeout of 90 s covers a whole 4 MiB part. The socket timeout of 45 s limits
        // the idle time between packets.
        install(HttpTimeout) {
            connectTimeoutMillis = 12_000
            requestTimeoutMillis = 90_000
            socketTimeoutMillis = 45_000
        }
    }

    private val fileSystem = FileSystem.SYSTEM

    /**
     * Sends no token and no body. The relay's "key" field becomes the access token used by later
     * calls.
     */
    suspend fun install(): String = post("/api/installations").string("key")

    /**
     * The returned Room pairs the id checked by id() with the session key and the join code that
     * another device passes to join().
     */
    suspend fun create(access: String, platform: String): Room {
        val response = post(
            "/api/sessions",
            access,
            buildJsonObject {
                put("name", "Quarilix pair")
                put("mode", "paired")
                put("platform", platform)
            },
        )
        return Room(response.id(), response.string("key"), response.string("joinCode"))
    }

    suspend fun join(
        access: String,
        id: String,
        code: String,
        platform: String,
    ): String {
        val body = buildJsonObject {
            put("code", code)
            put("platform", platform)
        }
        // The key returned here is a session token, and it replaces the installation token for
        // inbox, upload and download.
        return post("/api/sessions/$id/join", access, body).string("key")
    }

    suspend fun inbox(room: String, access: String): List<RemoteFile> {
        val response = client.get("$origin/api/sessions/$room") {
            bearerAuth(access)
        }.json()
        // A missing "files" array gives an empty list. An entry counts only if "direction" is the
        // string "incoming" and "complete" is the boolean true. A non-object element throws.
        return response["files"]?.jsonArray.orEmpty().mapNotNull { element ->
            val value = element.jsonObject
            if (value["direction"] == JsonPrimitive("incoming") && value["complete"] == JsonPrimitive(true)) {
                value.remoteFile()
            } else {
                null
            }
        }
    }

    suspend fun upload(
        room: String,
        access: String,
        file: TransferFile,
        progress: (Long) -> Unit,
    ) {
        val path = file.path.toPath()
        // Fails when the file system cannot report a size.
        val size = checkNotNull(fileSystem.metadata(path).size)
        val remote = post(
            "/api/sessions/$room/files",
            access,
            buildJsonObject {
                put("name", file.name)
                put("size", size)
            },
        ).remoteFile()
        // The relay's "uploaded" count is the resume point and must lie within 0..size. If it
        // equals the size, the loop below never runs.
        check(remote.size == size && remote.offset in 0..size) {
            "The relay returned an invalid upload offset."
        }
        var offset = remote.offset
        progress(offset)
        fileSystem.openReadOnly(path).use { handle ->
            handle.source(offset).buffer().use { source ->
                while (offset < size) {
                    // Reads no more than the bytes left. For example, with a size of 10,485,760
                    // and an offset of 8,388,608, only 2,097,152 bytes are read.
                    val chunk = source.readByteArray(minOf(partSize, size - offset))
                    val confirmed = client.put("$origin/api/sessions/$room/files/${remote.id}/content?offset=$offset") {
                        bearerAuth(access)
                        contentType(ContentType.Application.OctetStream)
                        setBody(chunk)
                    }.json().remoteFile()
                    // The relay must report exactly offset plus the chunk length. If it does not,
                    // the upload stops, and calling upload again resumes from whatever the relay
                    // recorded.
                    check(confirmed.id == remote.id && confirmed.offset == offset + chunk.size) {
                        "The relay could not confirm this chunk. Retry to resume."
                    }
                    offset = confirmed.offset
                    progress(offset)
                }
            }
        }
    }

    suspend fun download(
        room: String,
        access: String,
        file: RemoteFile,
        target: Path,
        progress: (Long) -> Unit,
    ) {
        // A local file larger than the remote one cannot be a prefix of it, so it is deleted and
        // the download restarts at 0. Otherwise appending continues from the local size, and an
        // equal size skips the loop.
        val savedSize = fileSystem.metadataOrNull(target)?.size ?: 0L
        if (savedSize > file.size) fileSystem.delete(target)
        var offset = if (savedSize <= file.size) savedSize else 0L
        progress(offset)
        while (offset < file.size) {
            // The range end is inclusive. For a 5 MiB file, the first part is bytes 0-4194303 and
            // the second is 4194304-5242879.
            val end = minOf(offset + partSize, file.size) - 1
            val response = client.get("$origin/api/sessions/$room/files/${file.id}/content") {
                bearerAuth(access)
                header("Range", "bytes=$offset-$end")
            }
            // Surfaces the relay's error message for failed requests.
            if (!response.status.isSuccess()) response.json()
            // Requiring status 206 with an exact Content-Range and Content-Length ensures the
            // bytes appended next belong at the current end of the target.
            check(
                response.status == HttpStatusCode.PartialContent &&
                    response.headers["Content-Range"] == "bytes $offset-$end/${file.size}" &&
                    response.headers["Content-Length"]?.toLongOrNull() == end - offset + 1,
            ) {
                "The relay returned the wrong part of this file. Retry to resume."
            }
            val data = response.body<ByteArray>()
            check(data.size.toLong() == end - offset + 1) { "The download stopped. Retry to resume." }
            // Each verified part is appended and closed before the next request, so a failure
            // leaves only whole parts on disk for a later resume.
            fileSystem.appendingSink(target).buffer().use { it.write(data) }
            offset = end + 1
            progress(offset)
        }
    }

    /**
     * The token and the JSON body are each optional. The body is sent as the object's JSON text.
     */
    private suspend fun post(path: String, access: String? = null, value: JsonObject? = null): JsonObject =
        client.post(origin + path) {
            if (access != null) bearerAuth(access)
            if (value != null) {
                contentType(ContentType.Application.Json)
                setBody(value.toString())
            }
        }.json()

    private suspend fun HttpResponse.json(): JsonObject {
        val text = bodyAsText()
        // Parsing failure yields null rather than an exception, so an error status with a non-JSON
        // body still falls back to the generic message.
        val payload = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
        if (!status.isSuccess()) {
            error(
                (payload?.get("error") as? JsonPrimitive)?.contentOrNull
                    ?: "The wireless relay could not complete this request.",
            )
        }
        return payload ?: error("The wireless relay returned an unexpected response.")
    }

    /**
     * The relay's "uploaded" field becomes the offset.
     */
    private fun JsonObject.remoteFile(): RemoteFile =
        RemoteFile(id(), number("size"), number("uploaded"))

    private fun JsonObject.id(): String =
        string("id").also {
            check(identifierPattern.matches(it)) {
                "The wireless relay returned an invalid identifier."
            }
        }

    private fun JsonObject.string(key: String): String =
        (get(key) as? JsonPrimitive)?.contentOrNull
            ?: error("The wireless relay returned an incomplete response.")

    /**
     * Accepts any primitive whose content parses as a Long, so a fractional or non-numeric value
     * is treated as incomplete.
     */
    private fun JsonObject.number(key: String): Long =
        (get(key) as? JsonPrimitive)?.longOrNull
            ?: error("The wireless relay returned an incomplete response.")

    data class RemoteFile(val id: String, val size: Long, val offset: Long)

    data class Room(val id: String, val access: String, val code: String)

    private companion object {
        // 4,194,304 bytes is the chunk size for uploads and the range size for downloads.
        const val partSize = 4L * 1024 * 1024

        // Hosts that may use plain HTTP for local testing.
        val localHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")
    }
}
