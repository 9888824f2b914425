/*
 * Orders files by a given comparator and falls back to file names when it reports a tie.
 */
package studio.quarilix

import java.io.File

private class ReceivedNameThenComparator(
    private val primary: Comparator<File>,
) : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        val value = primary.compare(first, second)
        if (value != 0) return value
        // Compares bare names case-sensitively, not paths, so same-named files in different
        // folders still tie.
        return first.name.compareTo(second.name)
    }
}
