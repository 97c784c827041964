/*
 * EditText that tells one optional PasteListener when the user pastes from the text context menu,
 * after the default paste has run.
 */
package com.ixnenex.octochat.core.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class PasteAwareEditText extends EditText {

    public interface PasteListener {
        void onPaste();
    }

    private PasteListener pasteListener;

    public PasteAwareEditText(Context context) {
        super(context);
    }

    public void setPasteListener(PasteListener listener) {
        this.pasteListener = listener;
    }

    /**
     * Can also be called directly; does nothing without a listener.
     */
    public void notifyPaste() {
        if (pasteListener != null) {
            pasteListener.onPaste();
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean handled = super.onTextContextMenuItem(id);

        // Checked after super, so the pasted text is already in the field when onPaste runs; the
        // listener fires whether or not super reported the item as handled.
        if (id == android.R.id.paste) {
            notifyPaste();
        }

        return handled;
    }
}
