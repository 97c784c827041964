/*
 * Single callback reporting a success flag alongside a CoreResult and an ErrorResponse.
 */
package app.listener;

import app.event.CoreResult;
import app.event.ErrorResponse;

public interface OutcomeListener {
    void onOutcome(boolean isSuccessful, CoreResult coreResult, ErrorResponse result);
}
