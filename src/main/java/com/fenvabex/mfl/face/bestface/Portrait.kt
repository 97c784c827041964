package com.fenvabex.mfl.face.bestface

import androidx.annotation.Keep
import com.fenvabex.mfl.face.model.FeedbackMessage

/**
 * One best-face image of a liveness result: encrypted image, its hash and a thumbnail (Base64).
 */
@Keep
class Portrait {
    var feedbackMessage: Array<FeedbackMessage>? = null
    var image: String? = null
    var imageHash: String? = null
    var thumbnail: String? = null
}
