// Stand-in for the PureLive liveness SDK (not served): its licence check always refuses, so no capture ever starts.
package com.pure.live.core

import android.content.Context
import android.content.Intent
import com.pure.live.api.logging.PureLiveLogging
import com.pure.live.core.exceptions.LicenseException
import com.pure.live.core.model.PureLiveAbstractMedia
import com.pure.live.customizations.PureLiveCustomization
import com.pure.live.localization.CustomLocalization
import com.pure.live.security.model.LicensePayload
import com.pure.live.security.model.LicenseSource
import java.util.Locale

object PureLiveLivenessSDK {
    const val EXTRA_ERROR = "com.pure.live.ERROR"

    enum class PureLiveAction { Smile, HeadDown, HeadUp, HeadLeft, HeadRight, EyeBlink }

    class Config {
        var currentLocale: Locale = Locale.getDefault()
        var customization: PureLiveCustomization = PureLiveCustomization()
        var logging: PureLiveLogging? = null
    }

    val config = Config()

    private var customLocalization: CustomLocalization? = null

    fun init(context: Context, licenses: List<LicenseSource>, listener: StatusListener<LicensePayload>) {
        listener.onError(LicenseException("Licence refused"))
    }

    fun setCustomLocalization(localization: CustomLocalization, locales: List<Locale>?) {
        customLocalization = localization
    }

    fun clearActionVideos() {
    }

    fun createStartIntent(actions: List<PureLiveAction>): Intent =
        Intent().setClassName("com.pure.live", "com.pure.live.screens.LivenessActivity")

    fun getErrorFromIntent(data: Intent?): String? =
        data?.getStringExtra(EXTRA_ERROR) ?: "Licence refused"

    fun getResultFromIntent(data: Intent?): List<PureLiveAbstractMedia> = emptyList()
}
