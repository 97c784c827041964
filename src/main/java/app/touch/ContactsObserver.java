/*
 * Watches for content changes and triggers a contact sync for changes made by other processes. It
 * does nothing unless the READ_CONTACTS permission is granted and a content resolver is present,
 * and any exception is logged rather than rethrown.
 */
package app.touch;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import app.contacts.ContactSyncManager;
import app.error.DebugLog;

import com.ixnenex.octochat.App;

public class ContactsObserver extends ContentObserver {

    public final String contactsUri = "content://com.android.contacts";


    public ContactsObserver() {
        // With a null handler, ContentObserver delivers onChange directly on the notifying thread
        // instead of posting to a looper.
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // Changes flagged as self-made are ignored, so this observer's own writes do not start
        // another sync.
        if (selfChange)
            return;

        try {
            if (ContextCompat.checkSelfPermission(App.instance.getApplicationContext(),
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                return;

            if (App.instance.getApplicationContext().getContentResolver() == null)
                return;

            // Both flags passed as false; the sync runs on whatever thread delivered the change.
            ContactSyncManager.getInstance().prepareContacts(false, false);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

}
