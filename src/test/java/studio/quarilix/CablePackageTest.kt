/*
 * Round-trip test of CablePackage: a small file and a 1,300,000-byte file are sealed with one key
 * and opened back to their names and bytes, and a fresh key must be refused.
 */
package studio.quarilix

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CablePackageTest {
    @get:Rule val temp = TemporaryFolder()

    @Test fun sealsTwoFilesAndOpensThemBackWithTheirKey() = runBlocking {
        val key = CablePackage.createKey()
        val originals = listOf("notes.txt" to "hello".toByteArray(), "big.bin" to ByteArray(1_300_000) { it.toByte() })
        val packages = originals.map { (name, bytes) ->
            val file = temp.newFile(name).apply { writeBytes(bytes) }
            CablePackage.seal(TransferFile(name, file.path), temp.newFolder().path, key).also {
                // The sealed file's length must equal exactly the encryptedSize of the plaintext
                // length.
                assertEquals(CablePackage.encryptedSize(bytes.size.toLong()), File(it.path).length())
            }
        }
        val out = temp.newFolder("out").path
        packages.zip(originals).forEach { (sealed, original) ->
            val opened = CablePackage.open(sealed, out, key)
            assertEquals(original.first, opened.name)
            assertArrayEquals(original.second, File(opened.path).readBytes())
        }
        val wrong = assertThrows(CablePackageException::class.java) {
            // A key from a separate createKey call gets the same message that an altered package
            // would.
            runBlocking { CablePackage.open(packages[0], temp.newFolder().path, CablePackage.createKey()) }
        }
        assertEquals("The package was altered or created for a different pairing code.", wrong.message)
    }
}
