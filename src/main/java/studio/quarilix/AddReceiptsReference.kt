/*
 * Packages the addReceipts call as a one-argument function reference that keeps the receipts state
 * it acts on.
 */
package studio.quarilix

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class AddReceiptsReference(
    private val receiptsState: MutableState<List<Receipt>>,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "addReceipts", "QuarilixApp\$addReceipts(Landroidx/compose/runtime/MutableState;Ljava/util/List;)V", 0), Function1<List<Receipt>, Unit> {
    /**
     * Each call forwards the given list together with the captured state.
     */
    override fun invoke(receipts: List<Receipt>) = addReceipts(receiptsState, receipts)
}
