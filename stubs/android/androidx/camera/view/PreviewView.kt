// Stand-in for CameraX's PreviewView: an empty view that offers the preview's surface provider.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    var implementationMode = ImplementationMode.PERFORMANCE
    var scaleType = ScaleType.FILL_CENTER
    val surfaceProvider = object : Preview.SurfaceProvider {}

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType { FILL_CENTER }
}
