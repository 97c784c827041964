package com.fenvabex.mfl.face.model;

import androidx.annotation.Keep;

/**
 * State of the best-face isolation step, carried by {@link Feedback}.
 */
@Keep
public class BestFaceIsolationState {
}
