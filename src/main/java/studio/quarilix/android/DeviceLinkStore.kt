/*
 * Stores one device-link record as JSON in an AtomicFile, with read, write and clear each moved
 * onto the IO dispatcher.
 */
package studio.quarilix.android

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds this device's link record (with its secret) for one environment, in a no-backup file.
 */
class DeviceLinkStore(context: Context, environment: DeviceLinkEnvironment) {
    /**
     * Each environment gets its own file name, and so its own record.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "quarilix.device-link.${environment.name}.json"))

    suspend fun read(): DeviceLinkRecord? = withContext(Dispatchers.IO) {
        try {
            // Only a missing file reads as null; decode errors and other read errors propagate.
            protocolJson.decodeFromString(DeviceLinkRecord.serializer(), file.readFully().decodeToString())
        } catch (_: FileNotFoundException) {
            null
        }
    }

    /**
     * finishWrite commits the new bytes; on any failure failWrite drops them, so the previous
     * record stays, and the error is rethrown.
     */
    suspend fun write(record: DeviceLinkRecord) = withContext(Dispatchers.IO) {
        val output = file.startWrite()
        try {
            output.write(protocolJson.encodeToString(DeviceLinkRecord.serializer(), record).encodeToByteArray())
            file.finishWrite(output)
        } catch (failure: Exception) {
            file.failWrite(output)
            throw failure
        }
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        file.delete()
        check(!file.baseFile.exists())
    }
}
