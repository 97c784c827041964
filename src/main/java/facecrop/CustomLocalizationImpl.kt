/*
 * Implements CustomLocalization without overriding anything, so every member keeps the interface's
 * own behavior.
 */
package facecrop

import com.pure.live.localization.CustomLocalization

class CustomLocalizationImpl : CustomLocalization {
}
