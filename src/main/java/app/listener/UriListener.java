/*
 * Single-method callback that receives an android.net.Uri to handle.
 */
package app.listener;

import android.net.Uri;

public interface UriListener {
    void handleUri(Uri uri);

}
