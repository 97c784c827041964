/*
 * A URL span that draws its link in the theme color "gochat_orange" with no underline. The
 * underline is turned off both before and after the superclass sets up the paint.
 */
package com.ixnenex.octochat.core.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;

import app.config.ThemeHelper;

public class URLSpanNoUnderline extends URLSpan {
    public URLSpanNoUnderline(String url) {
        super(url);
    }
    @Override public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        ds.linkColor = ThemeHelper.getColorId("gochat_orange");
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
