/*
 * Sends a badge intent as one explicit broadcast per receiver that resolves it, and throws
 * ShortcutBadgeException when nothing resolves. sendBadgeUpdate is the entry point. On API 26 and
 * later it first tries a copy of the intent with the BADGE_COUNT_UPDATE action. If no receiver
 * resolves that copy, it sends the caller's intent unchanged. broadcastToReceivers does the lookup
 * through queryBadgeReceivers and the sending.
 */
package app.badge2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

/**
 * Helper class that sends badge update broadcasts to every receiver that resolves them.
 */
public class BadgeBroadcaster {

    /**
     * Queries the broadcast receivers that resolve the given intent.
     *
     * @param context a {@link Context} to reach the package manager
     * @param intent  a {@link Intent} to query the BroadcastReceiver(s)
     * @return a list of {@link ResolveInfo} that resolves the given intent, never null
     */
    public static List<ResolveInfo> queryBadgeReceivers(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> infos = packageManager.queryBroadcastReceivers(intent, 0);
        // queryBroadcastReceivers is called with no flags, and a null result becomes an empty
        // list, so callers can check size() without a null test.
        return infos == null ? Collections.<ResolveInfo>emptyList() : infos;
    }

    /**
     * Send the badge count and component name to Android devices.
     *
     * @param context   a {@link Context} to send broadcast
     * @param infoIntent a {@link Intent} that contains all relevant badge information.
     * @throws ShortcutBadgeException if no receiver resolves the intent.
     */
    public static void sendBadgeUpdate(Context context, Intent infoIntent)
            throws ShortcutBadgeException {
        boolean success = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // try sending using new "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE" broadcast first.
            // if this fails, fall back to sending the intent as given
            final Intent newIntent = new Intent(infoIntent);
            // The action is set only on the copy, so infoIntent still carries its own action if
            // the fallback below runs.
            newIntent.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");
            try {
                broadcastToReceivers(context, newIntent);
                success = true;
            } catch (ShortcutBadgeException ignored) {
            }
        }

        // On API levels below 26 this is the only attempt, and any exception it throws reaches the
        // caller.
        if (!success) {
            broadcastToReceivers(context, infoIntent);
        }
    }

    public static void broadcastToReceivers(Context context, Intent intent) throws ShortcutBadgeException {
        List<ResolveInfo> receivers = queryBadgeReceivers(context, intent);
        // A list made up only of null entries passes this check, then sends nothing and throws
        // nothing.
        if (receivers.size() == 0) {
            throw new ShortcutBadgeException("unable to resolve intent: " + intent.toString());
        }

        for (ResolveInfo info : receivers) {
            // Each receiver gets its own copy limited to its resolvePackageName, so the shared
            // intent is never changed between iterations.
            Intent explicitIntent = new Intent(intent);
            if (info != null) {
                explicitIntent.setPackage(info.resolvePackageName);
                context.sendBroadcast(explicitIntent);
            }
        }
    }
}
