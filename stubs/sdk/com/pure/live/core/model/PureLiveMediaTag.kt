// Stand-in for the PureLive liveness SDK (not served): which action a captured clip shows.
package com.pure.live.core.model

enum class PureLiveMediaTag { VideoSelfieDown, VideoSelfieEyes, VideoSelfieHigh, VideoSelfieRight, VideoSelfieLeft, VideoSelfieSmile }
