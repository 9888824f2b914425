package studio.quarilix.android

import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainDebugTmpTest {
    @get:Rule val compose = createEmptyComposeRule()
    @Test fun dump() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("quarilix-onboarding", Context.MODE_PRIVATE).edit().putBoolean("welcomeSeen", true).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.mainClock.autoAdvance = false
        repeat(5) { compose.mainClock.advanceTimeBy(500) }
        println("TREE1 " + compose.onAllNodes(isRoot()).printToString(maxDepth = 100))
        compose.onNodeWithText("Connect").performClick()
        repeat(5) { compose.mainClock.advanceTimeBy(500) }
        println("TREE2 " + compose.onAllNodes(isRoot()).printToString(maxDepth = 100))
        compose.mainClock.autoAdvance = true
        println("IDLE?")
        compose.waitForIdle()
        println("IDLE!")
    }
}
