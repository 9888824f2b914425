/*
 * Wraps a given comparator and breaks its ties by case-sensitive file name.
 */
package studio.quarilix

import java.io.File

class ReceivedThenByNameComparator(
    private val comparator: Comparator<File>,
) : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        val primary = comparator.compare(first, second)
        if (primary != 0) return primary
        // Uppercase names sort before lowercase ones here.
        return compareValues(first.name, second.name)
    }
}
