package com.valtavik.template.utils

object AppVersionComparator {
    /**
     * Compares dotted numeric versions part by part; a missing part counts as 0.
     * For example "8.0.10" is newer than "8.0.2".
     * @return 1 when a is newer, -1 when b is newer, 0 when they are equal
     */
    fun versionCompare(a: String, b: String): Int {
        val partsA = a.split(".")
        val partsB = b.split(".")
        for (i in 0 until maxOf(partsA.size, partsB.size)) {
            val partA = partsA.getOrNull(i)?.toInt() ?: 0
            val partB = partsB.getOrNull(i)?.toInt() ?: 0
            if (partA != partB) return if (partA > partB) 1 else -1
        }
        return 0
    }
}
