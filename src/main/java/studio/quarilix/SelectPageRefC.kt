/*
 * Binds a page state and a passive-page callback into a (Page) -> Unit that delegates each call to
 * selectPage.
 */
package studio.quarilix

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The super call reports one parameter, the Page.
 */
internal class SelectPageRefC(
    private val onPassivePageSelected: () -> Unit,
    private val pageState: MutableState<Page>,
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "selectPage",
    "QuarilixApp${'$'}selectPage(Lkotlin/jvm/functions/Function0;Landroidx/compose/runtime/MutableState;Lstudio/quarilix/Page;)V",
    0,
), (Page) -> Unit {
    /**
     * It does no work besides forwarding, and selectPage receives callback, state and page in that
     * order.
     */
    override fun invoke(page: Page): Unit = selectPage(onPassivePageSelected, pageState, page)
}
