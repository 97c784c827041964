/*
 * Overlays a call's status on the call screen: the contact name at the top, a status line below
 * it, and a pill-shaped action button, labelled cancel when calling, at the bottom. initContext
 * creates the views hidden and layoutViews positions them; showCalling fills them in and reveals
 * the status and, optionally, the button. The onHold and muted flags keep their status text from
 * being hidden by updateStatusVisibility. After dealloc the view references are null.
 */
package callview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.utils.StringHelper;

import org.json.JSONObject;

public class CallStatusView extends BaseView {

    public PrimaryButton actionButton;
    protected TextView nameView;
    public TextView statusView;
    /**
     * While either flag is set, updateStatusVisibility leaves the status line as it is so the hold
     * or mute text stays readable.
     */
    private boolean onHold;
    private boolean muted;
    private LayoutInfo cellFrame;

    public CallStatusView(@NonNull Context context) {
        super(context);
    }

    /**
     * Sizes the button to its content plus 20dp on each side, capped at screen width minus 40dp. A
     * 120dp button gives 160dp; on a 360dp screen the cap is 320dp. A margin of zero or less keeps
     * the default 5dp bottom margin.
     */
    private void layoutActionButton(int newMarginBottom) {
        if(actionButton==null) {
            return;
        }
        // Unspecified measure specs give the button's natural width, with no limit from its
        // parent.
        actionButton.measure(0,0);
        int margin = dpToPx(20);
        int width = margin * 2;
        int measuredButtonWidth = actionButton.getMeasuredWidth();
        width = measuredButtonWidth + width;
        int maxWidth = getScreenWidth() - (margin * 2);
        if (width > maxWidth) {
            width = maxWidth;
        }


        // Relies on the FrameLayout params set in layoutViews, so this must not run before
        // initContext has laid the views out.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) actionButton.getLayoutParams();
        layoutParams.width = width;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams.bottomMargin = dpToPx(5);

        if (newMarginBottom > 0) {
            layoutParams.bottomMargin = newMarginBottom;
        }

        actionButton.setLayoutParams(layoutParams);
    }

    @Override
    protected void initContext(Context ctx) {
        super.initContext(ctx);

        int cancelButtonColor = getColor("call_cancel_button_bg");

        actionButton = new PrimaryButton(ctx);
        actionButton.applyTwoToneStyle(cancelButtonColor, cancelButtonColor, -1, -1);
        addView(actionButton);
        // Stays hidden until showCalling reveals it.
        actionButton.setVisibility(View.INVISIBLE);

        nameView = new TextView(ctx);
        nameView.setShadowLayer(dpToPx(10), dpToPx(4), 0, getColor("navigation_title"));
        nameView.setSingleLine(false);
        nameView.setMaxLines(2);
        addView(nameView);

        statusView = new TextView(ctx);
        statusView.setShadowLayer(dpToPx(10), dpToPx(4), 0, getColor("navigation_title"));
        applyFont(nameView, 0, 16, getColor("call_status_color"));
        String callingString = localize("calling") + "..";
        statusView.setText(callingString);
        addView(statusView);
        statusView.setVisibility(View.INVISIBLE);

        layoutViews();
    }

    public void hideCallStatus() {
        statusView.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
        setNameHidden(true);
        // -1 restores the default 5dp bottom margin.
        layoutActionButton(-1);
    }

    public void updateStatusVisibility(boolean hidden)
    {
        if (statusView == null)
            return;

            // While on hold or muted, calls are ignored so that text is not hidden.
            if (onHold || muted)
                return;
            if (hidden) {
                statusView.setVisibility(View.INVISIBLE);
            } else {
                statusView.setVisibility(View.VISIBLE);
            }

    }


    public void setNameHidden(boolean hidden) {
        if (hidden) {
            nameView.setVisibility(GONE);
        } else {
            nameView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void dealloc() {
        // Methods that touch the views without a null check, such as showCalling or setMuted, must
        // not run after this.
        actionButton.dealloc();
        actionButton = null;
        nameView = null;
        statusView = null;
    }


    protected void layoutViews() {
        int gap = dpToPx(35);
        int height = dpToPx(30);
        // Name sits 3dp from the top; the status line starts one 35dp step lower, at 38dp, and is
        // 35dp tall.
        int top = dpToPx(3);

        int contentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = top;
        nameView.setLayoutParams(layoutParams);
        nameView.setGravity(Gravity.CENTER);

        int centerTop = top + gap;
        layoutParams = new FrameLayout.LayoutParams(contentWidth, gap);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = centerTop;
        statusView.setLayoutParams(layoutParams);
        statusView.setGravity(Gravity.CENTER);

        layoutParams = new FrameLayout.LayoutParams(contentWidth, height);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = dpToPx(5);
        // The width starts as full width; layoutActionButton later replaces it with the measured
        // width.
        actionButton.setLayoutParams(layoutParams);
        actionButton.setTextGravity(Gravity.CENTER);
        // A radius of half the 30dp height rounds the ends fully, giving a pill shape.
        actionButton.setRadius(height / 2);
    }

    public void setMuted(boolean isMuted)
    {
        // Unmuting only clears the flag; the "muted" text stays until something else sets the
        // status.
        this.muted = isMuted;
        if(muted)
        {
            statusView.setText(localize("muted"));
        }

    }

    public void setOnHold() {

        // The text is set only on the first call; clearOnHold resets the flag but leaves the text.
        if(!onHold)
         statusView.setText(localize("onhold"));
        onHold = true;

    }


    public void showCalling(Contact callingTo, boolean isCancelHidden,String callFallBackTitle,int cancelMargin) {
        if (callingTo == null) {
            return;
        }

        // Number fallback order: getPhoneNumber(true), then callFallBackTitle, then
        // getPhoneNumber().
        String displayNumber = callingTo.getPhoneNumber(true);
        if(displayNumber==null)
         displayNumber = callFallBackTitle;

        displayNumber = displayNumber == null ? callingTo.getPhoneNumber() : displayNumber;
        String contactName = callingTo.getName();
        // An empty contact name is replaced by a directory lookup on the chosen number, which may
        // be the fallback title.
        contactName = StringHelper.isNullOrEmptyString(contactName) ? ChatContactManager.getInstance().getDisplayNameFromDirectory(displayNumber) : contactName;
        nameView.setText(contactName);
            setNameHidden(false);
        String cancelString = localize("cancel");
        actionButton.setText(cancelString);

        statusView.setVisibility(View.VISIBLE);
        String callingString = localize("calling") + "..";
        statusView.setText(callingString);
        // The button is only ever shown here, never hidden, so an earlier visible state persists
        // when isCancelHidden is true.
        if (!isCancelHidden) {
            actionButton.setVisibility(View.VISIBLE);
        }
        layoutActionButton(cancelMargin);


    }

    public void updateButtonMargin(int topBarHeight) {
         layoutActionButton(topBarHeight);
    }

    public void clearOnHold() {
        onHold = false;
    }
    public void setCellFrame(LayoutInfo callContainerCell) {
        this.cellFrame = callContainerCell;
    }

    public void setContactName(String senderInfo) {
        nameView.setText(senderInfo);
    }

    public void setData(JSONObject data) {
        // optBoolean treats a missing "pending" key as false, so a missing key also hides the
        // button.
        if (data != null && !data.optBoolean("pending") && actionButton != null) {
            actionButton.setVisibility(View.INVISIBLE);
        }
    }
}
