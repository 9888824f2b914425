package studio.quarilix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README): launches MainActivity under Robolectric as the host does, writes a
 * picture of its first screen to target/quarilix-start.png and exits. Not named *Test, so test runs
 * leave it out; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test fun start() {
        startResources()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/quarilix-start.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Quarilix started: ${activity.javaClass.simpleName}, picture of its screen in $file")
    }
}

/** Installs the resource library's context provider from the manifest, as the system does at start. */
internal fun startResources() {
    Robolectric.setupContentProvider(AndroidContextProvider::class.java, "studio.quarilix.paired.resources.AndroidContextProvider")
}
