package studio.quarilix

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StopLocalReceivingRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    TransferPlatform::class.java,
    "stopLocalReceiving",
    "stopLocalReceiving()V",
    0,
), () -> Unit {
    /**
     * invoke throws ClassCastException unless the receiver is a TransferPlatform.
     */
    override fun invoke(): Unit = (receiver as TransferPlatform).stopLocalReceiving()
}
