// Stand-in for the PureLive liveness SDK (not served): app-supplied texts.
package com.pure.live.localization

interface CustomLocalization
