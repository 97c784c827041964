/*
 * Single-method callback delivering one Vcard object to the implementer.
 */
package app.listener;

import com.ixnenex.model.Vcard;

public interface VcardListener {
    void onVcard(Vcard vcard);
}
