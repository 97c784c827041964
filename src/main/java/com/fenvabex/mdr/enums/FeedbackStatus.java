/*
 * Maps outcomes to integer codes, read via getValue: COMPLETE is zero and every other outcome is
 * negative.
 */
package com.fenvabex.mdr.enums;

import androidx.annotation.Keep;

import annotation.ApiEnumMarker;

@ApiEnumMarker
@Keep
public enum FeedbackStatus {
TIMEOUT(-3),
ERROR(-2),
CANCEL(-1),
COMPLETE(0);

private final int value;

FeedbackStatus(int value) {
    this.value = value;
}

public final int getValue() {
    return value;
}
}
