/*
 * Contract for launcher-specific badge writers: applyBadge sets a component's badge count, and
 * getSupportedLaunchers names the launchers one implementation handles.
 */
package app.badge;

import android.content.ComponentName;
import android.content.Context;

import com.onesignal.shortcutbadger.ShortcutBadgeException;

import java.util.List;

public interface BadgeLauncher {

    void applyBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    List<String> getSupportedLaunchers();
}
