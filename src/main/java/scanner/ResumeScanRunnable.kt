package scanner

import app.scanner.DocumentScanFragment

/**
 * Lets the next frame trigger a capture again.
 */
class ResumeScanRunnable(private val fragment: DocumentScanFragment) : Runnable {
    override fun run() {
        fragment.captureTriggered = false
    }
}
