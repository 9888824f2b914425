/*
 * Holds a passive-page callback and a page state as a (Page) -> Unit that hands each page to
 * selectPage.
 */
package studio.quarilix

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The arity of 1 here matches invoke's single Page parameter.
 */
internal class SelectPageRefA(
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
     * The captured values go first and the page last.
     */
    override fun invoke(page: Page): Unit = selectPage(onPassivePageSelected, pageState, page)
}
