/*
 * Waits for a client-supplied liveness response and reports a timeout if none arrives in time.
 * startFeedbackWaitTimer schedules a one-shot java.util.Timer task, and execute cancels it before
 * passing the verified result to the ExecutionInternalCallback. If the task fires first, it marks
 * the shared SDK result as failed and emits TIMEOUT feedback on the main thread. The callback and
 * wait time must be set before the timer starts and execute is called.
 */
package com.fenvabex.mfl.face.command

import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.fenvabex.mfl.face.SDK
import com.fenvabex.mfl.face.SDK.ExecutionInternalCallback
import com.fenvabex.mfl.face.SDK.SDKInternalCallbackImpl
import com.fenvabex.mfl.face.liveness.LivenessCheck
import com.fenvabex.mfl.face.liveness.LivenessCheckProcess
import com.fenvabex.mfl.face.model.EFRSDKResponseData
import com.fenvabex.mfl.face.model.Feedback
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.LivenessCheckState
import com.fenvabex.mfl.face.model.ProcessStatus
import liveness.ConfigurationVerifier
import util.Logger2 as Logger
import java.util.Timer
import java.util.TimerTask

@Keep
class ExecutionFeedback(private val executionCommand: ConfigurationVerifier) {

    var executionFeedbackHandler: ExecutionFeedbackHandler? = null
        private set

    private var executionInternalCallback: ExecutionInternalCallback? = null

    /**
     * Delay in seconds; it stays 200 unless setFeedbackWaitTime is called.
     */
    private var feedbackTimeout : Int

    private var countdownTimer : Timer

    /**
     * Set before Timer.cancel, because cancel does not stop a task that is already running; the
     * task checks this flag before posting.
     */
    private var isTimerCancelled : Boolean

    init {
        feedbackTimeout = 200
        countdownTimer = Timer()
        isTimerCancelled = false;
    }

    fun execute(data: EFRSDKResponseData) {
        Logger.debug("ExecutionFeedback.execute() invoked from client application.")
        isTimerCancelled = true
        countdownTimer.cancel()
        val feedbackMessage = executionCommand.processLivenessResult(data.data)
        // The callback must already be set, or the !! throws NullPointerException.
        executionInternalCallback!!.handle(feedbackMessage)
    }

    fun setExecutionInternalCallback(executionInternalCallback: ExecutionInternalCallback?) {
        this.executionInternalCallback = executionInternalCallback
    }

    fun setHandler(executionFeedbackHandler: ExecutionFeedbackHandler?) {
        this.executionFeedbackHandler = executionFeedbackHandler
    }

    /**
     * Examples: 10 becomes 30, 300 becomes 255 and 120 stays 120, so the task is scheduled 120000
     * ms later.
     */
    fun setFeedbackWaitTime(feedbackWaitTimeSec : Int) {
        Logger.debug("ExecutionFeedback.setFeedbackWaitTime() invoked with timeout:"+feedbackWaitTimeSec+" Seconds.")
        // wait time is kept between 30 and 255 seconds
        if(feedbackWaitTimeSec < 30)
            feedbackTimeout = 30
        else if(feedbackWaitTimeSec > 255)
            feedbackTimeout = 255
        else
            feedbackTimeout = feedbackWaitTimeSec
    }

    fun startFeedbackWaitTimer() {
        Logger.debug( "startFeedbackWaitTimer() invoked.")
        isTimerCancelled = false
        // A fresh Timer is needed each time, since a cancelled java.util.Timer rejects new tasks.
        countdownTimer = Timer()
        countdownTimer.schedule(object: TimerTask() {
            override fun run() {
                Logger.debug("startFeedbackWaitTimer(): TIMER STOPPED.")
                if(!isTimerCancelled) {
                    // Runs the timeout handling on the main thread instead of the timer thread.
                    Handler(Looper.getMainLooper()).post {
                        notifyTimeout()
                    }
                }
            }
            // marks the result as timed out, reports the timeout feedback, then completes the session
            private fun notifyTimeout() {
                // Throws ClassCastException unless the callback is an SDKInternalCallbackImpl.
                val sdkInternalCallback: SDKInternalCallbackImpl = executionInternalCallback as SDKInternalCallbackImpl
                SDK.getInstance().result.bestFaceResult.portraits.clear()
                SDK.getInstance().result.lastWarningMessage = arrayOf(FeedbackMessage.SERVER_TIMEOUT)
                SDK.getInstance().result.bestFaceResult.status = ProcessStatus.FAILED
                val processingLivenessChecks: Array<LivenessCheckProcess>? =
                    SDK.getInstance().liveness.processingLivenessChecks
                val check: LivenessCheck? =
                    if (processingLivenessChecks != null && processingLivenessChecks.isNotEmpty())
                        processingLivenessChecks[0].code
                    else null
                assert(processingLivenessChecks != null)
                // Reads the first processing check, so the array must be non-empty here.
                val timeoutSec = processingLivenessChecks!![0].timeoutSec
                SDK.getInstance().feedbackHandler?.onFeedback(Feedback.newFeedback()
                    .apply { livenessCheckState = LivenessCheckState(
                            check, timeoutSec,
                            timeoutSec.toFloat(), ProcessStatus.TIMEOUT
                        ) }
                    .build())
                // Called after the feedback, so handlers see the timeout before completion.
                sdkInternalCallback.notifyCompletion()
            }
        }, feedbackTimeout * 1000L)
    }

    @Keep
    interface ExecutionFeedbackHandler {
        fun onExecutionFeedback(data: String)
    }
}
