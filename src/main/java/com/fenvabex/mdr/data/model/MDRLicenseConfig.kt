package com.fenvabex.mdr.data.model

import androidx.annotation.Keep

/**
 * The licence configuration string handed to DocumentReaderSDK.initializeDocumentReader.
 */
@Keep
data class MDRLicenseConfig(val data: String)
