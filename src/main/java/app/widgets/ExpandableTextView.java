/*
 * Shows text in a multi-line label that can collapse to a set number of lines ending in a
 * clickable "read more" link, or expand to the full text ending in a "read less" link.
 * setTruncatedText and setFullText store the full text, suffix, line count and colour in fields
 * and then call applyTruncation. That method waits for the label's next layout so the line breaks
 * are known, cuts the text at the end of the target line and appends the suffix.
 * buildClickableText then makes the suffix word clickable; its click puts fullText back and calls
 * applyTruncation again in the opposite state, so the two states alternate on each tap.
 */
package app.widgets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.TextRow;

public class ExpandableTextView extends BaseView {
    protected TextRow contentView;
    private boolean expanded;
    private final String ellipsis = "... ";
    private String toggleSuffix;
    private int collapsedLines, textColor;
    private String fullText;

    public ExpandableTextView(Context context) {
        super(context);
    }

    /**
     * The toggleState flag decides what a click does: true expands to the full text, false
     * collapses it to three lines.
     */
    private SpannableStringBuilder buildClickableText(Spanned spanned, final TextView tv, final int lineEndIndex, final String toggleSuffix, final boolean toggleState, final int color) {
        String ss = spanned.toString();
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spanned);
        // The span covers the suffix without its ellipsis, so "... More" links only "More". A "
        // read less" suffix has no ellipsis and is linked whole, including its leading space.
        String light = toggleSuffix.replace(ellipsis, "");
        ClickableSpan clickableSpan = new UnderlineLinkSpan(false) {
            public void onClick(View view) {
                if (toggleState) {
                    // Setting the view's own params requests a new layout, which fires the
                    // listener that applyTruncation registers.
                    tv.setLayoutParams(tv.getLayoutParams());
                    String nt = localize("read_less");

                    if(fullText != null && fullText.endsWith(nt)) {
                    }
                    tv.setText(fullText, TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    // A line count of -1 matches only the last branch of applyTruncation. That
                    // branch keeps every line and appends the suffix, and the span it builds
                    // collapses the text on the next click.
                    applyTruncation(tv, -1, " " + nt, false, color);
                } else {
                    String content = fullText;
                    String nt = localize("read_more");
                    if(fullText != null && fullText.endsWith(nt)) {
                    }
                    tv.setLayoutParams(tv.getLayoutParams());
                    tv.setText(content, TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    // The collapse always uses three lines, not the collapsedLines field.
                    applyTruncation(tv, 3, ellipsis + nt, true, color);
                }
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
            }
        };
        // The span goes on the first place the link text appears, and only when the whole suffix
        // is present.
        if (ss.contains(toggleSuffix))
            clickableHtmlBuilder.setSpan(clickableSpan, ss.indexOf(light), ss.indexOf(light) + light.length(), 0);
        return clickableHtmlBuilder;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        contentView = new TextRow(context);
        contentView.getLabel().setSingleLine(false);
        addView(contentView);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(lp);
    }

    /**
     * @param lineCount_        how much lines this textview should show
     * @param toggleSuffix_     separator for collapsed and extended text
     * @param toggleStateStart_ in which state textview is supposed to be
     */
    public void applyTruncation(
            final TextView textView_,
            final int lineCount_,
            final String toggleSuffix_,
            final boolean toggleStateStart_,
            final int color_) {
        textView_.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so each applyTruncation
                        // call truncates only once.
                        textView_.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (lineCount_ == 0) {
                            int lineEndIndex = textView_.getLayout().getLineEnd(0);
                            String text = textView_.getText().subSequence(0, Math.max(0, lineEndIndex - toggleSuffix_.length() + 1)) + toggleSuffix_;
                            textView_.setText(text);
                            // Without LinkMovementMethod, the ClickableSpan would get no taps.
                            textView_.setMovementMethod(LinkMovementMethod.getInstance());
                            textView_.setText(buildClickableText(new SpannableStringBuilder(text), textView_, lineCount_, toggleSuffix_, toggleStateStart_, color_), TextView.BufferType.SPANNABLE);
                        } else if (lineCount_ > 0 && textView_.getLineCount() >= lineCount_) {
                            int lineEndIndex = textView_.getLayout().getLineEnd(lineCount_ - 1);
                            String text = textView_.getText().subSequence(0, Math.max(0, lineEndIndex - toggleSuffix_.length() + 1)) + toggleSuffix_;
                            textView_.setText(text);
                            textView_.setMovementMethod(LinkMovementMethod.getInstance());
                            textView_.setText(buildClickableText(new SpannableStringBuilder(text), textView_, lineCount_, toggleSuffix_, toggleStateStart_, color_), TextView.BufferType.SPANNABLE);
                        } else if (textView_.getLayout() != null) {
                            // This branch runs only once a layout exists, and it keeps the text up
                            // to the end of the last line.
                            int lineEndIndex = textView_.getLayout().getLineEnd(textView_.getLayout().getLineCount() - 1);
                            String text = textView_.getText().subSequence(0, lineEndIndex) + toggleSuffix_;
                            textView_.setText(text);
                            textView_.setMovementMethod(LinkMovementMethod.getInstance());
                            textView_.setText(buildClickableText(new SpannableStringBuilder(text), textView_, lineEndIndex, toggleSuffix_, toggleStateStart_, color_), TextView.BufferType.SPANNABLE);
                        }
                    }
                });
    }

    /**
     * A clickable span whose underline is set by a constructor flag. Its own onClick does nothing,
     * so subclasses supply the click behaviour.
     */
    public static class UnderlineLinkSpan extends ClickableSpan {
        private boolean underlined;

        public UnderlineLinkSpan(boolean underlined) {
            this.underlined = underlined;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The default link styling is not applied here, so only the underline is set. The
            // subclass in buildClickableText adds the colour.
            ds.setUnderlineText(underlined);
        }

        @Override
        public void onClick(View widget) {

        }
    }

    public void setTruncatedText(String text, int pLines, String action, boolean startExpanded, int pTextColor) {
        contentView.setText(text);
        this.fullText = text;
        this.expanded = startExpanded;
        this.textColor = pTextColor;
        this.collapsedLines = pLines;
        toggleSuffix = ellipsis + action;
        // The check uses the line count from the label's current layout.
        if (contentView.getLabel().getLineCount() > pLines)
            applyTruncation(contentView.getLabel(), pLines, toggleSuffix, startExpanded, pTextColor);
    }

    /**
     * Uses the collapsedLines and textColor from the latest setTruncatedText call. Before any such
     * call both are 0, so a line count of 0 cuts the text to its first line. Setting expanded to
     * true makes the link expand when tapped.
     */
    public void setFullText(String text) {
        contentView.setText(text);
        String action = localize("read_more");
        this.toggleSuffix = ellipsis + action;
        this.fullText = text;
        this.expanded = true;
        // Measuring with 0, which is MeasureSpec.UNSPECIFIED, and posting the check moves the line
        // count test to a later message on the UI thread, after this call returns.
        contentView.measure(0, 0);
        post(new Runnable() {
            public void run() {
                if (contentView.getLabel().getLineCount() > collapsedLines)
                    applyTruncation(contentView.getLabel(), collapsedLines, toggleSuffix, expanded, textColor);
            }
        });
    }

    public TextView getLabel() {
        return contentView.getLabel();
    }
}
