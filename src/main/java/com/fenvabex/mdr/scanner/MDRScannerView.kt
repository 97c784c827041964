/*
 * Hosts the document scanning UI. startDocumentScan puts a new DocumentScanFragment into this
 * view's container, and removeView takes it out, which also happens on detach. capture and go
 * drive the fragment's captureTriggered flag, which gates frame processing. capture sets the flag
 * and runs CaptureRunnable on the UI thread. go shows the hint image and then either clears the
 * flag or schedules ResumeScanRunnable. Calls made before startDocumentScan do nothing, because
 * fragment is still null.
 */
package com.fenvabex.mdr.scanner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import com.fenvabex.mdr.DocumentReaderSDK
import app.util.AppLogger
import scanner.CaptureRunnable
import app.scanner.DocumentScanFragment
import scanner.ResumeScanRunnable

@Keep
class MDRScannerView : FrameLayout {

    private var fragment: DocumentScanFragment? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr)

    internal fun go() {
        AppLogger.debug("invoked")
        fragment?.run {
            AppLogger.debug("invoked")
            DocumentReaderSDK.hintImage?.let { images ->
                ivHintImage.visibility = View.VISIBLE
                ivHintImage.startAnimation(alphaAnimation)
                // A single-page document shows the first hint image, and any other page count
                // shows the second.
                if (requiredPageCount == 1) {
                    ivHintImage.setImageBitmap(images[0])
                } else {
                    ivHintImage.setImageBitmap(images[1])
                }
            }
            // With faceCropState 1 and more than the MRZ page wanted, scanning resumes through
            // ResumeScanRunnable after 2.5 s. Otherwise, clearing captureTriggered lets the next
            // frame be processed at once.
            if (faceCropState == 1 && !DocumentReaderSDK.readMRZPageOnly) {
                Handler(Looper.getMainLooper()).postDelayed(ResumeScanRunnable(this), 2500L)
            } else {
                captureTriggered = false
            }
        }
    }

    internal fun capture() {
        AppLogger.debug("invoked")
        fragment?.run {
            AppLogger.debug("invoked")
            // A second capture before go() clears the flag is ignored and only logged.
            if (!captureTriggered) {
                captureTriggered = true
                requireActivity().runOnUiThread(CaptureRunnable(this))
            } else {
                AppLogger.debug("captureDocumentImage-> invoke DocumentReaderSDK.go() before capturing document.")
            }
        }
    }

    internal fun getOverlayView(): ViewGroup? = fragment?.vOverlay

    internal fun startDocumentScan() {
        AppLogger.debug("invoked")
        try {
            val activity = getResolvedContext() as AppCompatActivity
            activity.supportFragmentManager.run {
                with(beginTransaction()) {
                    fragment = DocumentScanFragment()
                    // The view's own id is used as the fragment container, and the tag names the
                    // fragment in the manager.
                    replace(id, fragment!!, "fragment_mdr_doc")
                    commit()
                }
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    // Unwraps one ContextWrapper level unless the context is already an Activity.
    private fun getResolvedContext(): Context {
        return if (context is Activity || context !is ContextWrapper) {
            context
        } else {
            (context as ContextWrapper).baseContext
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AppLogger.debug("invoked")
        removeView()
    }

    internal fun removeView() {
        AppLogger.debug("invoked")
        fragment?.apply {
            getResolvedContext().let {
                val activity = it as AppCompatActivity
                activity.supportFragmentManager.run {
                    // commitAllowingStateLoss lets the removal run even after the activity has
                    // saved its state, for example while the view is being detached.
                    beginTransaction().remove(this@apply).commitAllowingStateLoss()
                }
            }
        }
    }

    override fun requestLayout() {
        super.requestLayout()
        // Posts a measure and layout pass at the view's current size, so children added after the
        // view was laid out get sized even when no parent pass follows.
        post(measureAndLayout)
    }

    private val measureAndLayout = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }
}
