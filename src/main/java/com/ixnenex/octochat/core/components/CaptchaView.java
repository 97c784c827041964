/*
 * Builds a rounded, outlined input box holding a TagEditText field with a sticker icon button at
 * its end. Gaining focus, taps on the field and taps on the sticker button are forwarded to
 * focusListener. Selection changes go to sizeListener when one is set, and otherwise back to the
 * field itself. layoutChildren sizes the field around the button and must run again whenever the
 * button is hidden, as hideSticker does.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import app.mention.TagEditText;
import app.config.ThemeHelper;

public class CaptchaView extends BaseView {

    protected TagEditText inputField;
    protected IconButton stickerButton;

    protected GradientDrawable borderDrawable;

    protected int minHeight;

    /**
     * Both listeners are public and optional. Every callback checks them for null, so the view
     * works with neither one set.
     */
    public ChatInputBar.ChatInputListener focusListener;
    public ChatInputBar.InputSizeListener sizeListener;


    public CaptchaView (@NonNull Context context) {
        super(context);
    }


    public TagEditText getInputField () {
        return inputField;
    }


    @Override
    protected void initContext (Context context) {
        super.initContext(context);

        minHeight = dpToPx(52);

        borderDrawable = new GradientDrawable();
        borderDrawable.setStroke(dpToPx(1), getColor("separator_top"));
        borderDrawable.setCornerRadius(dpToPx(8));
        setBackground(borderDrawable);

        inputField = new TagEditText(context);
        inputField.setBackgroundColor(Color.TRANSPARENT);
        inputField.setHintTextColor(getColor("about_color"));
        applyFont(inputField, Typeface.NORMAL, 16, getColor("settings_title"));

        // setLineHeight exists only from API 28, so older devices keep the font's default line
        // height.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
            inputField.setLineHeight(spToPx(22));

        inputField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange (View v, boolean hasFocus) {
                // Only gaining focus counts as starting to edit; losing focus is ignored.
                if( !hasFocus )
                    return;
                if( focusListener != null )
                    focusListener.onStartEditing();
            }
        });

        inputField.selectionListener = new TagEditText.SelectionListener() {
            @Override
            public void onSelectionChange (int selStart, int selEnd) {
                // With no size listener attached, the selection is handed back to the field
                // through notifySelectionChanged.
                if( sizeListener != null )
                    sizeListener.onSelectionChange(selStart, selEnd);
                else
                    inputField.notifySelectionChanged(selStart, selEnd);
            }
        };

        // A tap on a field that already has focus fires no focus change. Forwarding clicks as well
        // lets onStartEditing still be reported on those taps.
        inputField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v) {
                if( focusListener != null )
                    focusListener.onStartEditing();
            }
        });

        inputField.setGravity(Gravity.CENTER_VERTICAL);
        addView(inputField);

        stickerButton = new IconButton(context);
        stickerButton.setIconResource(ThemeHelper.getThemedIcon("chat_sticker"), 0);
        stickerButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap (BaseView view) {
                if( focusListener != null )
                    focusListener.onSmileyPress();
            }
        });
        addView(stickerButton);

        layoutChildren();
    }


    protected void layoutChildren () {
        int stickerSize = dpToPx(24);
        int stickerPad = dpToPx(20);
        // The button's width is reserved only while it is shown. With the button visible, the
        // field's end margin is 10 + 24 = 34 dp; with it hidden, the margin is 10 dp.
        int stickerSpace = stickerButton.isHidden() ? 0 : stickerSize;

        LayoutParams fp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fp.setMarginStart(stickerPad / 2);
        fp.setMarginEnd((stickerPad / 2) + stickerSpace);
        fp.gravity = Gravity.CENTER_VERTICAL;
        inputField.setMinimumHeight(dpToPx(32));
        inputField.setLayoutParams(fp);

        // a hidden sticker button gets a zero size
        LayoutParams bp = new LayoutParams(stickerSpace, stickerSpace);
        bp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        bp.setMarginEnd(dpToPx(5));
        stickerButton.setLayoutParams(bp);
        // The icon is sized to 20 dp inside the 24 dp button box.
        stickerButton.setIconSize(stickerPad, stickerPad, Gravity.CENTER);
    }


    @Override
    public void setText (String text) {
        inputField.setText(text);
    }


    public String getInputText () {
        // A null Editable yields an empty string, so callers never get null.
        if( inputField.getText() != null )
            return inputField.getText().toString();
        return "";
    }


    /**
     * Hiding the button alone would leave the field's end margin reserved for it. Re-running
     * layoutChildren reclaims that space and shrinks the button box to zero.
     */
    public void hideSticker () {
        stickerButton.hide();
        layoutChildren();
    }
}
