/*
 * Packages the selectPage call as a one-argument function reference, holding the passive-page
 * callback and page state that each selection is applied with.
 */
package studio.quarilix

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class SelectPageReference(
    private val onPassivePageSelected: () -> Unit,
    private val pageState: MutableState<Page>,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "selectPage", "QuarilixApp\$selectPage(Lkotlin/jvm/functions/Function0;Landroidx/compose/runtime/MutableState;Lstudio/quarilix/Page;)V", 0), Function1<Page, Unit> {
    /**
     * Forwards the chosen page with both captured values.
     */
    override fun invoke(page: Page) = selectPage(onPassivePageSelected, pageState, page)
}
