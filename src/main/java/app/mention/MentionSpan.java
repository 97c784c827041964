/*
 * Clickable span drawn over one resolved mention. It carries the MentionInfo and forwards taps to
 * an optional listener.
 */
package app.mention;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.config.ThemeHelper;

public class MentionSpan extends ClickableSpan {

    public MentionInfo mention;
    public OnMentionClickListener clickListener;

    public MentionSpan(MentionInfo mention) {
        this.mention = mention;
    }

    @Override
    public void onClick(View widget) {
        // Taps are ignored unless a listener has been set.
        if (clickListener != null) {
            clickListener.onMentionClick(widget, mention);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // ClickableSpan's default drawing applies linkColor and turns underline on. The theme
        // color is therefore set before calling super, and underline is switched off again
        // afterward.
        ds.setUnderlineText(false);
        ds.linkColor = ThemeHelper.getColorId("gochat_orange");
        super.updateDrawState(ds);

        // remove underline
        ds.setUnderlineText(false);
    }

    public interface OnMentionClickListener {
        void onMentionClick(View view, MentionInfo mentionInfo);
    }
}
