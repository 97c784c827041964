/*
 * Single-method callback delivering a whole List of Vcard objects at once.
 */
package app.listener;

import com.ixnenex.model.Vcard;

import java.util.List;

public interface VcardListListener {
    void onVcardsLoaded(List<Vcard> vcards);
}
