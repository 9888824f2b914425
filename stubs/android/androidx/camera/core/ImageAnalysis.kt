// Stand-in for CameraX's ImageAnalysis use case. Frames come from ProcessCameraProvider's stand-in;
// as with STRATEGY_KEEP_ONLY_LATEST, a frame is dropped while the analyzer still holds the previous one.
package androidx.camera.core

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands [frame] to the analyzer unless it is still busy; false once its executor refuses work. */
    internal fun deliver(frame: (onClose: () -> Unit) -> ImageProxy): Boolean {
        val analyzer = analyzer ?: return true
        if (!busy.compareAndSet(false, true)) return true
        return try {
            executor!!.execute { analyzer.analyze(frame { busy.set(false) }) }
            true
        } catch (_: java.util.concurrent.RejectedExecutionException) {
            false
        }
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
