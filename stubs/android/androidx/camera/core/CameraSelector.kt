// Stand-in for CameraX's CameraSelector (CameraX is not on Maven Central): only the back-camera choice.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
