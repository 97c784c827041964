/*
 * Runnable that reports a document type and integer state to the scan-state listener current at
 * run time, skipping it when none is set.
 */
package com.fenvabex.mdr

import com.fenvabex.mdr.enums.DocumentType

internal class StateChangeTask(
    private val documentType: DocumentType,
    private val state: Int
) : Runnable {
    override fun run() {
        DocumentReaderSDK.documentScanStateListener?.onStateChange(
            this.documentType, this.state
        )
    }
}
