/*
 * Single callback passing a validity flag, a CoreResult and a TransferError.
 */
package app.listener;

import app.event.CoreResult;
import app.event.TransferError;

public interface VerificationListener {
    void onVerified(boolean valid, CoreResult coreResult, TransferError coreError);
}
