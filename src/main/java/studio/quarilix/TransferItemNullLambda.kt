package studio.quarilix

/**
 * Ignores its argument and always returns null.
 */
val TransferItemNullLambda: (Any?) -> Any? = { null }
