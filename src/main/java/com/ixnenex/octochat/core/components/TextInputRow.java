/*
 * Turns a text input into a one-character cell with phone-type input, a length filter of one and a
 * colored bottom border. Typing a character, the keyboard's next, done and previous actions, and
 * backspace on an empty cell are all reported through the optional listener. This lets the owner
 * move between cells. highlightBorder recolors the border and requests focus.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class TextInputRow extends TextInputView implements TextWatcher, TextView.OnEditorActionListener {

    public interface InputListener {
        void onEnter (TextInputRow row);
        void onSend ();
        void onBackspace (TextInputRow row);
    }

    protected View borderView;

    public InputListener listener;


    public TextInputRow (@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initContext (Context context) {
        super.initContext(context);

        hideLines();

        editText.setTextColor(getColor("text_color"));
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        // LengthFilter(1) caps the text at one character, so further typing into a full cell is
        // dropped by the filter.
        editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1) });
        editText.setGravity(android.view.Gravity.CENTER);
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);

        // row captures this for use inside the anonymous key listener, where this refers to the
        // listener itself.
        TextInputRow row = this;
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey (View v, int keyCode, KeyEvent e) {
                // Backspace is reported only when the cell is already empty, so deleting its one
                // character does not also trigger it. Skipping ACTION_UP reports the key on press
                // rather than on release.
                if( keyCode == KeyEvent.KEYCODE_DEL && editText.getText().length() == 0 ) {
                    if( listener != null && e.getAction() != KeyEvent.ACTION_UP )
                        listener.onBackspace(row);
                }
                // Returning false leaves the key for the field to handle as usual.
                return false;
            }
        });

        borderView = new View(context);
        LayoutParams bp = new LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        bp.gravity = Gravity.BOTTOM;
        borderView.setLayoutParams(bp);
        borderView.setBackgroundColor(getColor("gray_separator"));
        addView(borderView);
    }


    public void setBorderColor (int color) {
        borderView.setBackgroundColor(color);
    }


    public void highlightBorder () {
        setBorderColor(getColor("gochat_orange"));
        requestFocus();
    }


    @Override
    public boolean onEditorAction (TextView v, int actionId, KeyEvent e) {
        switch( actionId ) {
            case EditorInfo.IME_ACTION_NEXT:
                // Next and done are ignored on an empty cell, while previous always reports a
                // backspace.
                if( listener != null && editText.getText().length() > 0 )
                    listener.onEnter(this);
                break;

            case EditorInfo.IME_ACTION_DONE:
                if( listener != null && editText.getText().length() > 0 )
                    listener.onSend();
                break;

            case EditorInfo.IME_ACTION_PREVIOUS:
                if( listener != null )
                    listener.onBackspace(this);
                break;
        }

        // Returning false lets the system also run its default handling for the action.
        return false;
    }


    @Override
    public void onTextChanged (CharSequence s, int start, int before, int count) {
        // This checks the field's whole length rather than the change. Any edit that leaves
        // exactly one character reports onEnter, such as the first typed digit, while clearing the
        // cell to zero reports nothing.
        if( editText.getText().length() == 1 ) {
            if( listener != null )
                listener.onEnter(this);
        }
    }


    @Override
    public void beforeTextChanged (CharSequence s, int start, int count, int after) { }


    @Override
    public void afterTextChanged (Editable s) { }


    public void setInputType (int flags) {
        editText.setInputType(flags);
    }
}
