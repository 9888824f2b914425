/*
 * Runs one side of a PIN pairing: create() makes a fresh P-256 key pair and a 16-byte nonce, the
 * offer string is sent first, and reveal is sent afterwards. readOffer parses the peer's offer,
 * and derive checks the peer's revealed nonce against it before running ECDH and HMAC-SHA256 to
 * get a 32-byte key. That key feeds pin, for a six-digit code both users compare, and seal/open,
 * which carry a code string under AES-GCM. Every failed check or crypto error becomes the same
 * IOException.
 */
package studio.quarilix

import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * PIN pairing over ECDH (P-256): each side publishes its public key with a commitment to a random
 * nonce, reveals the nonce afterwards, and both derive the same key bound to keys and nonces.
 */
internal class LocalPinHandshake private constructor() {
    /**
     * Peer's 65-byte uncompressed point and 32-byte commitment, with sizes enforced by readOffer.
     */
    data class Offer(
        val publicKey: ByteArray,
        val commitment: ByteArray,
    )

    /**
     * Each instance has its own key pair and nonce, so its offer and reveal strings stay fixed for
     * its lifetime.
     */
    private val localKeys = KeyPairGenerator.getInstance("EC").apply {
        initialize(curveName)
    }.generateKeyPair()

    // Uncompressed SEC1 point: 0x04 || X || Y.
    private val publicKey = (localKeys.public as ECPublicKey).w.let { point ->
        byteArrayOf(4) + point.affineX.coordinate() + point.affineY.coordinate()
    }
    private val nonce = ByteArray(commitNonceSize).also(random::nextBytes)

    /**
     * Two space-separated Base64 fields; the caller adds the verb that readOffer expects as the
     * first field.
     */
    val offer: String get() = "${publicKey.encode()} ${commitment(publicKey, nonce).encode()}"
    val reveal: String get() = nonce.encode()

    fun derive(
        peer: Offer,
        reveal: String,
        initiator: Boolean,
    ): ByteArray = wireCrypto {
        // decode accepts only canonical Base64. The revealed nonce must be 16 bytes and hash, with
        // the peer key, to the earlier commitment, compared with MessageDigest.isEqual.
        val revealedNonce = reveal.decode()
        checkWire(
            revealedNonce.size == commitNonceSize &&
                MessageDigest.isEqual(
                    peer.commitment,
                    commitment(peer.publicKey, revealedNonce),
                ),
        )
        // The point is checked against the curve before it reaches key agreement.
        val peerKey = peer.publicKey.importPublicKey()
        val agreement = KeyAgreement.getInstance("ECDH").apply {
            init(localKeys.private)
            doPhase(peerKey, true)
        }
        val secret = agreement.generateSecret()
        try {
            // The ECDH secret is a 32-byte X coordinate; an all-zero result is refused.
            checkWire(secret.size == coordinateSize && secret.any { it != 0.toByte() })
            // Both sides feed the MAC in the order client key, host key, client nonce, host nonce.
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(secret, "HmacSHA256"))
                update("Quarilix PIN v1".encodeToByteArray())
                // The two sides must pass opposite initiator flags, or their MAC inputs differ and
                // the keys do not match.
                update(if (initiator) publicKey else peer.publicKey)
                update(if (initiator) peer.publicKey else publicKey)
                update(if (initiator) nonce else revealedNonce)
                // With initiator true, the input is label, own key, peer key, own nonce, peer
                // nonce; a peer passing false feeds the same bytes, so both get the same 32-byte
                // key.
                doFinal(if (initiator) revealedNonce else nonce)
            }
        } finally {
            // Wipes the shared secret even when the MAC step throws.
            secret.fill(0)
        }
    }

    companion object {
        private val random = SecureRandom()
        private val curveName = ECGenParameterSpec("secp256r1")
        private val curve by lazy {
            AlgorithmParameters.getInstance("EC").run {
                init(curveName)
                getParameterSpec(ECParameterSpec::class.java)
            }
        }

        fun create() = wireCrypto { LocalPinHandshake() }

        fun readOffer(
            fields: List<String>,
            verb: String,
        ): Offer = wireCrypto {
            // Expects exactly three fields: the verb, the Base64 key and the Base64 commitment.
            checkWire(fields.size == 3 && fields[0] == verb)
            val key = fields[1].decode()
            val commitment = fields[2].decode()
            checkWire(
                key.size == 65 &&
                    key[0] == 4.toByte() &&
                    commitment.size == coordinateSize,
            )
            Offer(key, commitment)
        }

        /**
         * Reads the first four key bytes as an unsigned big-endian number. For example, 00 0F 42
         * 41 is 1000001, which leaves 1 after mod 1000000 and is padded to "000001".
         */
        fun pin(key: ByteArray): String =
            ((ByteBuffer.wrap(key).int.toLong() and 0xffffffffL) % 1_000_000L)
                .toString()
                .padStart(6, '0')

        /**
         * The flag selects the AAD label, so open must get the same flag the sealing side passed,
         * or the tag check fails.
         */
        fun seal(
            code: String,
            key: ByteArray,
            initiator: Boolean,
        ): String = wireCrypto {
            val nonce = ByteArray(envelopeNonceSize).also(random::nextBytes)
            val credential = code.encodeToByteArray()
            try {
                // The output is the 12-byte nonce, then the ciphertext with its 16-byte tag, all
                // Base64.
                nonce + cipher(
                    Cipher.ENCRYPT_MODE,
                    key,
                    nonce,
                    initiator,
                ).doFinal(credential)
            } finally {
                credential.fill(0)
            }
        }.encode()

        fun open(envelope: String, key: ByteArray, initiator: Boolean): String = wireCrypto {
            val data = envelope.decode()
            // Requires the nonce, the tag and at least one ciphertext byte, so an empty code can't
            // be opened.
            checkWire(data.size > envelopeNonceSize + tagSize)
            val nonce = data.copyOf(envelopeNonceSize)
            // A bad tag raises a GeneralSecurityException, which wireCrypto turns into
            // IOException.
            val credential = cipher(
                Cipher.DECRYPT_MODE,
                key,
                nonce,
                initiator,
            ).doFinal(data, envelopeNonceSize, data.size - envelopeNonceSize)
            try {
                // Malformed UTF-8 throws instead of being replaced.
                credential.decodeToString(throwOnInvalidSequence = true)
            } finally {
                credential.fill(0)
            }
        }

        /**
         * A set top bit adds a leading sign byte (33 bytes), which is dropped; shorter values are
         * left-padded with zeros to 32 bytes.
         */
        private fun BigInteger.coordinate() = toByteArray()
            .let { if (it.size > coordinateSize) it.copyOfRange(1, it.size) else it }
            .let { ByteArray(coordinateSize - it.size) + it }

        // Rejects coordinates outside the field and points not on the curve.
        private fun ByteArray.importPublicKey(): ECPublicKey {
            // Bytes 1 to 32 are X and 33 to 64 are Y; the 65-byte length comes from readOffer.
            val x = BigInteger(1, copyOfRange(1, 33))
            val y = BigInteger(1, copyOfRange(33, size))
            val modulus = (curve.curve.field as ECFieldFp).p
            checkWire(x < modulus && y < modulus)
            // Checks y² = x³ + ax + b mod p.
            checkWire(
                y.pow(2).mod(modulus) ==
                    x.pow(3).add(curve.curve.a.multiply(x)).add(curve.curve.b).mod(modulus),
            )
            return KeyFactory.getInstance("EC")
                .generatePublic(ECPublicKeySpec(ECPoint(x, y), curve)) as ECPublicKey
        }

        /**
         * SHA-256 yields 32 bytes, the commitment size readOffer checks.
         */
        private fun commitment(publicKey: ByteArray, nonce: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(publicKey + nonce)

        private fun cipher(
            mode: Int,
            secret: ByteArray,
            nonce: ByteArray,
            client: Boolean,
        ) = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                mode,
                SecretKeySpec(secret, "AES"),
                GCMParameterSpec(tagSize * 8, nonce),
            )
            updateAAD(
                (if (client) "Quarilix PIN Client v1"
                else "Quarilix PIN Host v1").encodeToByteArray(),
            )
        }

        private fun ByteArray.encode() = Base64.getEncoder().encodeToString(this)

        // Only canonical Base64 is accepted.
        private fun String.decode(): ByteArray =
            Base64.getDecoder().decode(this).also { checkWire(it.encode() == this) }

        private fun checkWire(value: Boolean) {
            if (!value) {
                throw IOException("The PIN pairing request could not be verified.")
            }
        }

        /**
         * Base64 errors (IllegalArgumentException) and security exceptions both leave as
         * IOException; other exceptions pass through unchanged.
         */
        private inline fun <T> wireCrypto(block: () -> T): T =
            try {
                block()
            } catch (cause: GeneralSecurityException) {
                throw IOException("The PIN pairing request could not be verified.", cause)
            } catch (cause: IllegalArgumentException) {
                throw IOException("The PIN pairing request could not be verified.", cause)
            }

        private const val coordinateSize = 32
        private const val commitNonceSize = 16
        private const val envelopeNonceSize = 12
        private const val tagSize = 16
    }
}
