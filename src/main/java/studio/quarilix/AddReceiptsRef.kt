/*
 * Captures one receipts state and exposes it as a (List<Receipt>) -> Unit that forwards each list
 * to addReceipts.
 */
package studio.quarilix

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class AddReceiptsRef(
    private val receiptsState: MutableState<List<Receipt>>,
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "addReceipts",
    "QuarilixApp${'$'}addReceipts(Landroidx/compose/runtime/MutableState;Ljava/util/List;)V",
    0,
), (List<Receipt>) -> Unit {
    /**
     * The captured state goes first and the call's list second.
     */
    override fun invoke(receipts: List<Receipt>): Unit = addReceipts(receiptsState, receipts)
}
