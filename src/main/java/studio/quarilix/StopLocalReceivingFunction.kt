package studio.quarilix

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StopLocalReceivingFunction(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, TransferPlatform::class.java, "stopLocalReceiving", "stopLocalReceiving()V", 0),
    Function0<Unit> {
    /**
     * The receiver must be a TransferPlatform, or this cast throws ClassCastException.
     */
    override fun invoke() = (receiver as TransferPlatform).stopLocalReceiving()
}
