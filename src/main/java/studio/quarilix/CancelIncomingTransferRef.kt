package studio.quarilix

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference; invoke throws ClassCastException unless the receiver is a LocalNetworkTransfer.
 */
internal class CancelIncomingTransferRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    LocalNetworkTransfer::class.java,
    "cancelIncomingTransfer",
    "cancelIncomingTransfer()V",
    0,
), () -> Unit {
    override fun invoke(): Unit = (receiver as LocalNetworkTransfer).cancelIncomingTransfer()
}
