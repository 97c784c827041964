package com.fenvabex.mfl.face.model;

import androidx.annotation.Keep;

@Keep
public enum ProcessStatus {
    PENDING,
    PROCESSING,
    PASSED,
    FAILED,
    TIMEOUT,
    STOPPED
}
