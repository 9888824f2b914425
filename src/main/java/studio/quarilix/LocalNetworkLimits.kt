package studio.quarilix

// 4 GiB package size limit.
const val MAX_LOCAL_PACKAGE_BYTES = 4L * 1024L * 1024L * 1024L

// True for the RFC 1918 private IPv4 ranges, judged by the first two octets.
fun isPrivateIpv4(first: Int, second: Int): Boolean = when {
    first == 10 -> true
    first == 172 && second in 16..31 -> true
    first == 192 && second == 168 -> true
    else -> false
}

/** Number of PIN attempts allowed. */
const val PIN_ATTEMPT_LIMIT = 3
