// Stand-in for the PureLive liveness SDK (not served): a captured clip.
package com.pure.live.core.model

abstract class PureLiveAbstractMedia(val tag: PureLiveMediaTag?) {
    class PureLiveVideo(tag: PureLiveMediaTag?, val bestShotPath: String?) : PureLiveAbstractMedia(tag)
}
