package com.fenvabex.mfl.face.model;

import androidx.annotation.Keep;

/**
 * A face or phone pose, carried by {@link Feedback}.
 */
@Keep
public class Pose {
}
