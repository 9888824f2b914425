package studio.quarilix

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoking casts the receiver, so it must be a TransferScreenState or the call fails.
 */
internal class DismissProgressReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, TransferScreenState::class.java, "dismissProgress", "dismissProgress()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as TransferScreenState).dismissProgress()
    }
}
