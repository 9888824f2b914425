/*
 * Seals a file into an encrypted package and opens such a package back into a file. The key for
 * each package is derived with HKDF-SHA256 from a 32-byte pairing code and a fresh random salt,
 * and records are sealed with AES-GCM. A package is the signature and salt, then a fixed-size
 * metadata record holding the size and name, then one record per 1 MiB chunk, then a final record
 * that repeats the size. One Records instance keeps a running index across all of these, so
 * records must be written and read in exactly this order. Each operation works in a random work
 * directory and deletes it when the operation fails.
 */
package studio.quarilix

import dev.whyoleg.cryptography.BinarySize.Companion.bits
import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.DelicateCryptographyApi
import dev.whyoleg.cryptography.algorithms.AES
import dev.whyoleg.cryptography.algorithms.HKDF
import dev.whyoleg.cryptography.algorithms.SHA256
import dev.whyoleg.cryptography.operations.IvAuthenticatedCipher
import dev.whyoleg.cryptography.random.CryptographyRandom
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.BufferedSource
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import okio.FileMetadata
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

internal object CablePackage {
    /**
     * The key and the salt are both 32 bytes. A key is written as 43 base64url characters without
     * padding.
     */
    private const val saltSize = 32
    private const val keySize = saltSize
    /**
     * GCM appends this 16-byte tag to every record, which matches the 128-bit tag passed to
     * cipher().
     */
    private const val tagSize = 16
    /**
     * Plaintext per data record. The last chunk may be shorter.
     */
    private const val chunkSize = 1024 * 1024
    /**
     * Limit on the UTF-8 bytes of a name. The name field is padded to this length, so the metadata
     * record never reveals the real name length.
     */
    private const val maxNameSize = 255
    /**
     * Record kinds are bound into the associated data, so a record only decrypts in the role it
     * was written for.
     */
    private const val metadataRecord = 0
    private const val dataRecord = 1
    private const val finalRecord = 2
    /**
     * Metadata holds an 8-byte size, a 2-byte name length and a 255-byte name field, which comes
     * to 265 bytes.
     */
    private const val metadataSize = Long.SIZE_BYTES + Short.SIZE_BYTES + maxNameSize

    /**
     * This is nine bytes: the eight letters followed by byte 1.
     */
    internal val signature = "QUARILIX".encodeToByteArray() + 1
    /**
     * This is the HKDF info input. Changing it changes every derived key, so existing packages
     * could no longer be opened.
     */
    private val keyContext = "Quarilix transfer package v1".encodeToByteArray()
    /**
     * Matched against the part of a name before its first dot.
     */
    private val reservedName =
        Regex("CON|PRN|AUX|NUL|CONIN\\\$|CONOUT\\\$|COM[1-9¹²³]|LPT[1-9¹²³]", RegexOption.IGNORE_CASE)
    internal val fs = FileSystem.SYSTEM

    /**
     * Produces 32 random bytes in the same encoding that decodeKey accepts.
     */
    fun createKey(): String = encodedKey(CryptographyRandom.nextBytes(keySize))

    /**
     * The decoded bytes are zeroed at once. Only whether decoding succeeded is returned.
     */
    fun isValidKey(key: String): Boolean = decodeKey(key)?.also { it.fill(0) } != null

    // Header (signature and salt) followed by the encrypted metadata record.
    internal val firstDataOffset: Long get() = signature.size.toLong() + keySize + metadataSize + tagSize

    /**
     * The offset is 9 + 32 + 265 + 16 = 322. A 0-byte file gives 322 + 16 + 8 = 346. A file of 1
     * MiB plus 1 byte has 2 chunks and gives 322 + 1048577 + 32 + 24 = 1048955.
     */
    internal fun encryptedSize(size: Long): Long {
        // Ceiling division, so a 0-byte file has 0 chunks and a file of 1048577 bytes has 2.
        val chunks = size / chunkSize + if (size % chunkSize == 0L) 0 else 1
        return firstDataOffset + size + chunks * tagSize + tagSize + Long.SIZE_BYTES
    }

    suspend fun seal(
        input: TransferFile,
        outputDirectory: String,
        key: String,
        stagingDirectory: String = outputDirectory,
        progress: (Long) -> Unit = {},
    ): TransferFile = withContext(Dispatchers.Default) {
        // The name is checked before any file is touched, so an unshareable name fails without
        // creating work directories.
        val displayName = encodeName(input.name)
        val source = input.path.toPath()
        // This snapshot is compared again by fileChanged after the last chunk has been read.
        val before = fileMetadata(source)
        val originalSize = before.size
            ?: throw CablePackageException("Quarilix couldn’t read the file size.")
        val salt = CryptographyRandom.nextBytes(saltSize)
        val header = signature + salt
        // The metadata record takes index 0, data chunks take 1..n and the final record takes n+1.
        val records = Records(makeCipher(key, salt), header)

        val finalDirectory = directory(outputDirectory)
        val staging = directory(stagingDirectory)
        val staged = temporaryDirectory(staging)
        val packagePath = staged / "package"
        try {
            // mustCreate is true, so the write fails rather than append to an existing file.
            fs.source(source).buffer().use { reader ->
                fs.sink(packagePath, true).buffer().use { writer ->
                    writer.write(header)
                    writer.write(records.encrypt(metadataRecord, metadataFrame(originalSize, displayName)))
                    // Progress is measured in package bytes. It tops out at encryptedSize minus
                    // 24, because the final tag and the 8-byte size are written after the last
                    // report.
                    var processed = firstDataOffset
                    progress(processed)
                    var remaining = originalSize
                    while (remaining > 0L) {
                        coroutineContext.ensureActive()
                        // For example, 1048577 bytes are read as 1048576 and then 1.
                        val length = minOf(remaining, chunkSize.toLong()).toInt()
                        // If the file shrank, this throws EOFException, which the catch below
                        // turns into the changed-file error.
                        val plaintext = reader.readByteArray(length.toLong())
                        writer.write(records.encrypt(dataRecord, plaintext))
                        processed += length + tagSize
                        progress(processed)
                        remaining -= length
                    }
                    // Leftover bytes mean the file grew. Changed metadata catches edits that keep
                    // the same size.
                    if (!reader.exhausted() || fileChanged(source, before)) {
                        throw changedFile()
                    }
                    // The trailer record lets open tell a complete package from one cut off right
                    // after a data record.
                    writer.write(
                        records.encrypt(
                            finalRecord,
                            Buffer().writeLong(originalSize).readByteArray(),
                        ),
                    )
                }
            }
            // Checking for cancellation here means a cancelled seal never publishes a package,
            // because the finally block removes the staged copy.
            coroutineContext.ensureActive()
            val destination = packagePath(finalDirectory)
            fs.atomicMove(packagePath, destination)
            TransferFile(destination.name, destination.toString())
        } catch (error: EOFException) {
            throw changedFile(error)
        } catch (error: IOException) {
            throw CablePackageException(
                "Quarilix couldn’t prepare the package. Check file access and free space.",
                error,
            )
        } finally {
            // Runs on success too. After the move only the empty work directory is left to remove.
            discard(staged)
        }
    }

    suspend fun open(
        input: TransferFile,
        outputDirectory: String,
        key: String,
        progress: (Long, String) -> Unit = { _, _ -> },
    ): TransferFile = withContext(Dispatchers.Default) {
        val source = input.path.toPath()
        // The result is ignored. The call only rejects paths that are missing, are not regular
        // files or are symlinks.
        fileMetadata(source)
        val finalDirectory = directory(outputDirectory)
        // The received file stays inside this work directory, so its final path is staging/name,
        // not finalDirectory/name.
        val staging = temporaryDirectory(finalDirectory)
        val temporaryFile = staging / ".receiving"
        // The received file is kept inside the staging directory, so it is removed only on failure.
        var completed = false
        try {
            val name = fs.source(source).buffer().use { reader ->
                val header = reader.readByteArray((signature.size + keySize).toLong())
                val packageSignature = header.copyOfRange(0, signature.size)
                if (!packageSignature.contentEquals(signature)) {
                    throw CablePackageException("Choose a supported .quarilix transfer package.")
                }
                // The full header is passed as the associated-data prefix, so a changed signature
                // or salt makes every record fail.
                val records = Records(
                    makeCipher(key, header.copyOfRange(signature.size, header.size)),
                    header,
                )
                // The declared size and name come only from this authenticated record.
                val metadata = readMetadata(records.read(reader, metadataRecord, metadataSize))
                var processed = firstDataOffset
                progress(processed, metadata.name)
                fs.sink(temporaryFile, true).buffer().use { writer ->
                    var remaining = metadata.size
                    while (remaining > 0L) {
                        coroutineContext.ensureActive()
                        val length = minOf(remaining, chunkSize.toLong()).toInt()
                        // read() demands exactly length plaintext bytes at the expected index and
                        // kind. Otherwise it throws invalidPackage.
                        val chunk = records.read(reader, dataRecord, length)
                        writer.write(chunk)
                        processed += length + tagSize
                        progress(processed, metadata.name)
                        remaining -= length
                    }
                    // The trailer must decrypt as the next index with the final kind, its size
                    // must match, and no bytes may follow it.
                    val trailer = records.read(reader, finalRecord, Long.SIZE_BYTES)
                    val trailerSize = Buffer().write(trailer).readLong()
                    if (trailerSize != metadata.size || !reader.exhausted()) throw invalidPackage()
                }
                metadata.name
            }
            coroutineContext.ensureActive()
            // readMetadata has already passed the name through encodeName, which rejects slashes
            // and backslashes, so the name cannot point outside staging.
            val destination = staging / name
            // A name equal to .receiving is already in place.
            if (destination != temporaryFile) fs.atomicMove(temporaryFile, destination)
            // This is set only after the move, so any earlier failure deletes the partial output.
            completed = true
            TransferFile(name, destination.toString())
        } catch (error: EOFException) {
            throw CablePackageException(
                "The package is incomplete. Finish copying it, then try again.",
                error,
            )
        } catch (error: IOException) {
            throw CablePackageException(
                "Quarilix couldn’t open this package. Check file access and free space.",
                error,
            )
        } finally {
            if (!completed) discard(staging)
        }
    }

    /**
     * 32 bytes encode to 44 base64 characters with one '=', which is trimmed off to give 43.
     */
    private fun encodedKey(bytes: ByteArray): String =
        bytes.toByteString().base64Url().trimEnd('=')

    private fun decodeKey(key: String): ByteArray? {
        if (key.length != 43) return null
        val decoded = key.decodeBase64()?.toByteArray() ?: return null
        // The bytes are re-encoded and compared with the input, so any other spelling that decodes
        // to the same bytes is rejected.
        if (decoded.size == keySize && encodedKey(decoded) == key) return decoded
        decoded.fill(0)
        return null
    }

    /**
     * Each call consumes a decoded copy of the key and zeroes it. A new salt per package gives a
     * distinct AES key, which lets nonces restart at 0.
     */
    private suspend fun makeCipher(key: String, salt: ByteArray): IvAuthenticatedCipher {
        val material = decodeKey(key) ?: throw CablePackageException("Enter a valid Quarilix pairing code.")
        val provider = CryptographyProvider.Default
        val encryptionKey = try {
            provider.get(HKDF).secretDerivation(SHA256, 256.bits, salt, keyContext)
                .deriveSecretToByteArray(material)
        } finally {
            // The pairing-code bytes are zeroed even if derivation throws.
            material.fill(0)
        }
        return try {
            provider.get(AES.GCM).keyDecoder()
                .decodeFromByteArray(AES.Key.Format.RAW, encryptionKey)
                .cipher(128.bits)
        } finally {
            // The raw 256-bit key bytes are zeroed once the key object exists.
            encryptionKey.fill(0)
        }
    }

    /**
     * The frame is always 265 bytes. It relies on name.size being at most 255, which encodeName
     * guarantees.
     */
    private fun metadataFrame(size: Long, name: ByteArray): ByteArray = Buffer()
        .writeLong(size)
        .writeShort(name.size)
        .write(name)
        .write(ByteArray(maxNameSize - name.size))
        .readByteArray()

    private fun readMetadata(frame: ByteArray): Description {
        val source = Buffer().write(frame)
        val size = source.readLong()
        // readShort is signed, so values above 32767 come out negative and fail the range check
        // below.
        val nameSize = source.readShort().toInt()
        if (size < 0 || nameSize !in 1..maxNameSize) {
            throw invalidPackage()
        }
        val name = try {
            // Strict decoding turns malformed UTF-8 into invalidPackage instead of replacement
            // characters.
            source.readByteArray(nameSize.toLong()).decodeToString(throwOnInvalidSequence = true)
        } catch (error: Exception) {
            throw invalidPackage(error)
        }
        // The name is checked with the same rules used when sealing. Failures here raise the name
        // message, not invalidPackage.
        encodeName(name)
        return Description(size, name)
    }

    private fun encodeName(name: String): ByteArray {
        val encoded = try {
            name.encodeToByteArray(throwOnInvalidSequence = true)
        } catch (error: IllegalArgumentException) {
            throw CablePackageException(
                "This file name can’t be shared across devices. Rename it and try again.",
                error,
            )
        }
        // For example, both "con.txt" and "CON .log" reduce to a reserved base.
        val base = name.substringBefore('.').trimEnd()
        // A valid name has 1 to 255 UTF-8 bytes and no control characters or characters from the
        // forbidden set. It also must not end in a dot or a space.
        if (encoded.size !in 1..maxNameSize || name.any { it.code < 32 || it in "<>:\"/\\|?*" } ||
            name.endsWith('.') || name.endsWith(' ') || base.matches(reservedName)
        ) throw CablePackageException(
            "This file name can’t be shared across devices. Rename it and try again.",
        )
        return encoded
    }

    private fun fileMetadata(path: Path): FileMetadata {
        val metadata = try {
            fs.metadataOrNull(path)
        } catch (error: IOException) {
            throw CablePackageException("Quarilix couldn’t read the selected file.", error)
        }
        // Symlinks are refused even when metadata resolves.
        if (metadata == null || !metadata.isRegularFile || metadata.symlinkTarget != null) {
            throw CablePackageException("Choose a file that Quarilix can read.")
        }
        return metadata
    }

    private fun fileChanged(path: Path, before: FileMetadata): Boolean {
        // A vanished file counts as changed. Timestamps compare equal when both are null.
        val current = fs.metadataOrNull(path) ?: return true
        return !current.isRegularFile || current.symlinkTarget != null ||
            current.size != before.size ||
            current.lastModifiedAtMillis != before.lastModifiedAtMillis ||
            current.createdAtMillis != before.createdAtMillis
    }

    private fun directory(location: String): Path {
        val path = location.toPath()
        return try {
            // Succeeds when the directory already exists.
            fs.createDirectories(path)
            path
        } catch (error: IOException) {
            throw CablePackageException("Quarilix couldn’t access the transfer folder.", error)
        }
    }

    private fun temporaryDirectory(parent: Path): Path {
        val path = parent / ".quarilix-work-${randomSuffix()}"
        return try {
            // mustCreate is true, so a name collision fails instead of reusing another operation's
            // directory.
            fs.createDirectory(path, true)
            path
        } catch (error: IOException) {
            throw CablePackageException(
                "Quarilix couldn’t start preparing the transfer. Check available storage.",
                error,
            )
        }
    }

    private fun packagePath(parent: Path): Path {
        var path: Path
        // A fresh 128-bit suffix is tried until no file of that name exists.
        do {
            path = parent / "Quarilix-${randomSuffix()}.quarilix"
        } while (fs.exists(path))
        return path
    }

    /**
     * 16 random bytes give 32 hex characters.
     */
    private fun randomSuffix(): String = CryptographyRandom.nextBytes(16).toByteString().hex()

    private fun discard(path: Path) {
        // mustExist is false and errors are swallowed, so cleanup never replaces the exception
        // already in flight.
        runCatching { fs.deleteRecursively(path, false) }
    }

    private fun invalidPackage(cause: Throwable? = null) = CablePackageException(
        "The package was altered or created for a different pairing code.",
        cause,
    )

    private fun changedFile(cause: Throwable? = null) = CablePackageException(
        "The source file changed during preparation. Choose the completed copy and try again.",
        cause,
    )

    private data class Description(val size: Long, val name: String)

    // Each record uses its index as nonce and binds header, index, kind and size as associated data.
    @OptIn(DelicateCryptographyApi::class)
    private class Records(private val cipher: IvAuthenticatedCipher, private val header: ByteArray) {
        // Every encrypt or read takes the next index and the counter is never reset, so each
        // package needs its own Records.
        private var index = 0L

        suspend fun encrypt(kind: Int, plaintext: ByteArray): ByteArray {
            val position = index++
            return cipher.encryptWithIv(nonce(position), plaintext, aad(position, kind, plaintext.size))
        }

        suspend fun read(reader: BufferedSource, kind: Int, plainSize: Int): ByteArray {
            val position = index++
            val ciphertext = reader.readByteArray(plainSize + tagSize.toLong())
            val plaintext = try {
                cipher.decryptWithIv(nonce(position), ciphertext, aad(position, kind, plainSize))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                throw invalidPackage(error)
            }
            // Guards against decrypted output whose length differs from what the caller expects.
            if (plaintext.size != plainSize) throw invalidPackage()
            return plaintext
        }

        // Builds a 12-byte nonce from 4 zero bytes and the index as a big-endian long. Index 1,
        // for example, ends in 00 00 00 01.
        private fun nonce(position: Long): ByteArray =
            Buffer().writeInt(0).writeLong(position).readByteArray()

        // The associated data is 41 header bytes plus 8 for the index, 1 for the kind and 4 for
        // the size, which makes 54 bytes.
        private fun aad(position: Long, kind: Int, plainSize: Int): ByteArray = Buffer()
            .write(header)
            .writeLong(position)
            .writeByte(kind)
            .writeInt(plainSize)
            .readByteArray()
    }
}
