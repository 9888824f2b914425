/*
 * Orders files oldest-modified first; equal timestamps compare as equal.
 */
package studio.quarilix

import java.io.File

class ReceivedLastModifiedComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        compareValues(first.lastModified(), second.lastModified())
}
