/*
 * Builds a scrolling screen of internet calling plan offers, each shown as a PlanCard with a title
 * block and an end-side action button, above a "do not show again" checkbox and a continue button
 * fixed at the bottom. initContext creates the views in display order. It fills card titles
 * through the highlight helpers from localized templates and wires each button to an SMS or dialer
 * intent started on the host activity. It ends with layoutViews, which only assigns layout
 * parameters to views that already exist. The scroll view's margins come from the same spacing,
 * checkbox-row and button heights used for the bottom controls, so the list stops just above them.
 */
package app.calling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.config.ThemeHelper;
import app.error.DebugLog;

import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.CheckBoxView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.AppPreferences;

public class CallingPlanView extends NavBarMenuView {
    private static final String TAG = CallingPlanView.class.getSimpleName();
    protected NestedScrollView scrollView;
    protected LinearLayout container;
    protected TextView titleView,mobileView,wifiTitleView;
    /**
     * All four cards are created in initContext and must exist before layoutViews runs, since it
     * sets parameters on each of them.
     */
    protected PlanCard icpPlanCard,callingPlanCard,elifePlanCard,homeServicesCard;
    protected TextView linksView;
    protected TextView subscribedNoteView;
    /**
     * The checkbox and continueButton are added to this frame rather than to container, so they
     * stay pinned at the bottom while the plan list scrolls.
     */
    protected CheckBoxView hideCheckBox;
    /**
     * Public, and given no tap listener anywhere in this class.
     */
    public ThemedButton continueButton;

    /**
     * A card row: contentLayout stacks the title and subtitle vertically on the start side, while
     * subscribeButton is placed directly in the card, pinned to the end edge and vertically
     * centred.
     */
    public class PlanCard extends BaseView{
        protected TextView titleView,subtitleView;
        protected ThemedButton subscribeButton;
        private LinearLayout contentLayout;

        public PlanCard(@NonNull Context context) {
            super(context);
        }
        /**
         * Rebuilds every child's layout parameters from scratch, so it can be run again after the
         * subtitle's visibility changes.
         */
        private void layoutElements(){
            int buttonWidth = dpToPx(76);
            int buttonHeight = dpToPx(30);
            LinearLayout.LayoutParams titleParams = new
                    LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            titleView.setLayoutParams(titleParams);
            titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams buttonParams = new
                    FrameLayout.LayoutParams(
                    buttonWidth,
                    buttonHeight
            );
            buttonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            subscribeButton.setLayoutParams(buttonParams);

            FrameLayout.LayoutParams contentParams = new
                    FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            contentParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // Reserving the button's 76dp width as an end margin keeps long titles from running
            // underneath the button.
            contentParams.setMarginEnd(buttonWidth);
            contentLayout.setLayoutParams(contentParams);
            contentLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            // Height stays 0 unless the subtitle is visible, in which case it wraps its content; a
            // GONE subtitle takes no space either way.
            int subHeight = 0;
            if(subtitleView != null && subtitleView.getVisibility()==VISIBLE){
                subHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        LinearLayout.LayoutParams subTitleParams = new
                LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                subHeight
        );
            subtitleView.setLayoutParams(subTitleParams);
            subtitleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            addView(contentLayout);
            titleView = new TextView(context);
            applyFont(titleView,0,17,getColor("about_color"));
            contentLayout.addView(titleView);
            subtitleView = new TextView(context);
            applyFont(subtitleView,0,12,getColor("grey_color"));
            contentLayout.addView(subtitleView);
            subscribeButton = new ThemedButton(context);
            subscribeButton.setText(localize("subscribe"));
            subscribeButton.applyColors(0,-1,getColor("gochat_blue"));
            subscribeButton.setStroke(getColor("gochat_blue"));
            subscribeButton.setTextColors(getColor("gochat_blue"),getColor("gochat_blue"));
            int buttonRadius = dpToPx(8);
            subscribeButton.setCornerRadius(buttonRadius);
            subscribeButton.setFont(2,12,getColor("gochat_blue"));
            addView(subscribeButton);
            // The subtitle starts hidden, so each card begins as a title-only row.
            subtitleView.setVisibility(GONE);
            // Called last because it sets parameters on titleView, subtitleView, subscribeButton
            // and contentLayout, which must all exist by then.
            layoutElements();
        }

        public void setSubtitleVisible(boolean visible){
            if(visible){
                subtitleView.setVisibility(GONE);
            }else{
                subtitleView.setVisibility(VISIBLE);
            }
            layoutElements();
        }
    }

    /**
     * Only assigns layout parameters; it assumes initContext has already created every view it
     * touches.
     */
    private void layoutViews() {
        int spacing = dpToPx(15);
        int buttonHeight = dpToPx(50);
        int headerHeight = dpToPx(44);

        FrameLayout.LayoutParams containerParams = new
                FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);

        FrameLayout.LayoutParams scrollParams = new
                FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Leaves room for the bottom controls: 50dp button + 44dp checkbox row + two 15dp gaps =
        // 124dp.
        scrollParams.bottomMargin = buttonHeight+headerHeight+spacing*2;
        final int NAV_BAR_HEIGHT = dpToPx(56);
        // Starts below a 56dp navigation bar plus one 15dp gap, i.e. 71dp from the top.
        scrollParams.topMargin = spacing+NAV_BAR_HEIGHT;
        scrollView.setLayoutParams(scrollParams);

        LinearLayout.LayoutParams titleParams = new
                LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMarginStart(spacing);
        titleParams.setMarginEnd(spacing);
        titleView.setLayoutParams(titleParams);

        LinearLayout.LayoutParams mobileParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        mobileParams.setMarginStart(spacing);
        mobileParams.setMarginEnd(spacing);
        mobileParams.topMargin = spacing;
        mobileView.setLayoutParams(mobileParams);

        LinearLayout.LayoutParams callingPlanParams = new
                LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        callingPlanParams.setMarginStart(spacing);
        callingPlanParams.setMarginEnd(spacing);
        // Cards that directly follow a section heading use a 16dp gap instead of the 15dp spacing.
        callingPlanParams.topMargin = dpToPx(16);
        callingPlanCard.setLayoutParams(callingPlanParams);

        LinearLayout.LayoutParams icpParams = new
                LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        icpParams.setMarginStart(spacing);
        icpParams.setMarginEnd(spacing);
        icpParams.topMargin = spacing;
        icpPlanCard.setLayoutParams(icpParams);

        LinearLayout.LayoutParams wifiParams = new
                LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        wifiParams.topMargin = spacing;
        wifiParams.setMarginStart(spacing);
        wifiTitleView.setLayoutParams(wifiParams);

        LinearLayout.LayoutParams elifeParams = new
                LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        elifeParams.setMarginStart(spacing);
        elifeParams.setMarginEnd(spacing);
        elifeParams.topMargin = dpToPx(16);
        elifePlanCard.setLayoutParams(elifeParams);

        LinearLayout.LayoutParams homeServicesParams = new
                LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        homeServicesParams.setMarginStart(spacing);
        homeServicesParams.setMarginEnd(spacing);
        homeServicesParams.topMargin = spacing;
        homeServicesCard.setLayoutParams(homeServicesParams);
        LinearLayout.LayoutParams linksParams = new
                LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        linksParams.setMarginStart(spacing);
        // A larger 32dp gap separates the links text from the cards above it.
        linksParams.topMargin = dpToPx(32);
        linksView.setLayoutParams(linksParams);

        LinearLayout.LayoutParams subscribedNoteParams = new
                LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subscribedNoteParams.setMarginStart(spacing);
        subscribedNoteParams.setMarginStart(spacing);
        subscribedNoteParams.topMargin = spacing;
        subscribedNoteView.setLayoutParams(subscribedNoteParams);
        FrameLayout.LayoutParams checkParams = new
                FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                headerHeight
        );
        checkParams.gravity =Gravity.START|Gravity.BOTTOM;
        // The continue button spans 15dp to 65dp from the bottom, so this 80dp margin leaves a
        // 15dp gap above it. The 44dp checkbox row then ends at 124dp, exactly where the scroll
        // view's bottom margin stops.
        checkParams.bottomMargin = spacing+buttonHeight+spacing;
        checkParams.setMarginStart(spacing);
        hideCheckBox.setLayoutParams(checkParams);
        FrameLayout.LayoutParams continueParams = new
                FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                buttonHeight
        );
        continueParams.setMarginStart(spacing);
        continueParams.setMarginEnd(spacing);
        continueParams.bottomMargin = spacing;
        // Bottom gravity plus the 15dp bottom margin pins the full-width button to the foot of the
        // screen.
        continueParams.gravity = Gravity.BOTTOM;
        continueButton.setLayoutParams(continueParams);
    }
    /**
     * Joins the VAT note, a blank line, the more-info line and the link line, after putting the
     * URL in place of the $link placeholder in the localized link template.
     */
    private String getLinksText(){
        String vat=localize("vat_value");
        String moreInfo = localize("for_more_info");
        String etisalatLink = localize("etisalat_link");
        String duLink = localize("du_link");
        etisalatLink = etisalatLink.replace("$link","http://etisalat.ae/internetcallingplans");
        duLink = duLink.replace("$link","http://du.ae/internetcalling");

        return vat+ "\n\n"+ moreInfo+"\n"+etisalatLink;
    }
    private void highlightHomeServices(){
        String title = localize("du_home_services");
        // The shared payment template holds $price and $time placeholders; here they become "100 "
        // plus the localized currency word, and the localized month word.
        String fees = localize("payment");
        fees = fees.replace("$price","100 "+localize("aed"));
        fees = fees.replace("$time",localize("month"));

        String full = title+"\n"+fees;

        // highlightText receives the card's title view, the title part to mark in the given color,
        // and the full two-line text.
        highlightText(homeServicesCard.titleView,title,full,getColor("navigation_title"));

    }
    private void highlightElifePlan(){
        // Same template flow as highlightHomeServices, filling the elife card's title.
        String title = localize("etisalat_elife");
        String fees = localize("payment");
        fees = fees.replace("$price","100 "+localize("aed"));
        fees = fees.replace("$time",localize("month"));
        String full = title+"\n"+fees;
        highlightText(elifePlanCard.titleView,title,full,getColor("navigation_title"));

    }
    // daily internet calling prepaid plan
    private void highlightDailyPlan() {
        String operators = localize("operators");
        String title = localize("daily_prepaid");
        String fees = localize("payment");
        fees = fees.replace("$price","5 "+localize("aed"));
        fees = fees.replace("$time",localize("day"));
        String subtitle = localize("free_one_gega");
        // Unlike the other cards, this one puts the plan name and fee on one line after the
        // operator names. Its subtitle is passed as both the part to mark and the full text.
        String full = operators+"\n"+title+" "+fees;
        highlightText(icpPlanCard.titleView,operators,full,getColor("navigation_title"));
        highlightText(icpPlanCard.subtitleView,subtitle,subtitle,getColor("grey_color"));
    }
    //etisalat and du mobile plan
    private void highlightEtisalatPlan(){
        // Uses the separate mobile_plan template, filled with "50 " plus the currency word and the
        // month word.
        String etisalatDu = localize("etisalat_du");
        String mobilePlan = localize("mobile_plan");
        mobilePlan = mobilePlan.replace("$price","50 "+localize("aed"));
        mobilePlan = mobilePlan.replace("$time",localize("month"));
        String full = etisalatDu +"\n"+mobilePlan;
        highlightText(callingPlanCard.titleView,etisalatDu,full,getColor(("navigation_title")));

    }
    @Override
    protected void initContext(Context context) {
        // Views are created in on-screen order, because container lays out its children vertically
        // in the order they are added.
        super.initContext(context);
        scrollView = new NestedScrollView(context);
        addView(scrollView);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);

        titleView = new TextView(context);
        titleView.setText(localize("subscribe_to_Calls_now"));
        applyFont(titleView,0,16,getColor("settings_title"));
        container.addView(titleView);

        mobileView = new TextView(context);
        mobileView.setText(localize("mobile"));
        applyFont(mobileView,5,22,getColor("navigation_title"));
        container.addView(mobileView);
        callingPlanCard= new PlanCard(context);
        // Must follow the card's construction, since it writes into callingPlanCard.titleView.
        highlightEtisalatPlan();

        callingPlanCard.subscribeButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
             // ACTION_VIEW with an sms: URI opens a messaging app addressed to the short code, and
             // the sms_body extra prefills the keyword. getContext() must be a BaseActivity here,
             // or the cast throws ClassCastException.
             Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sms:1012"));
                intent.putExtra("sms_body","ICP");
                ((BaseActivity)getContext()).startActivity(intent);
            }
        });
        container.addView(callingPlanCard);

        icpPlanCard = new PlanCard(context);
        highlightDailyPlan();
        icpPlanCard.setSubtitleVisible(false);
        icpPlanCard.subscribeButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sms:1012"));
                // Same short code as the monthly card, but with a different keyword for the daily
                // plan.
                intent.putExtra("sms_body","DICP");
                ((BaseActivity)getContext()).startActivity(intent);
            }
        });
        container.addView(icpPlanCard);

        wifiTitleView = new TextView(context);
        wifiTitleView.setText(localize("home_wifi"));
        applyFont(wifiTitleView,5,22,getColor("navigation_title"));
        container.addView(wifiTitleView);

        elifePlanCard = new PlanCard(context);
        // The home-wifi cards relabel their button from subscribe to call and dial a number
        // instead of sending an SMS.
        elifePlanCard.
                subscribeButton.
                setText(localize("call"));
        elifePlanCard.subscribeButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "101", null));
                ((BaseActivity) getContext()).startActivity(callIntent);
            }
        });
        highlightElifePlan();
        container.addView(elifePlanCard);

        homeServicesCard = new PlanCard(context);
        highlightHomeServices();
        homeServicesCard.subscribeButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "043905555", null));
                ((BaseActivity) getContext()).startActivity(callIntent);
            }
        });
        homeServicesCard.subscribeButton.setText(localize("call"));

        linksView = new TextView(context);
        linksView.setText(getLinksText());
        // Linkify.ALL turns the URLs in the text into link spans. The movement method below is
        // what makes those spans respond to taps.
        linksView.setAutoLinkMask(Linkify.ALL);
        linksView.setLinkTextColor(ThemeHelper.getColorId("gochat_blue"));
        linksView.setLinksClickable(true);
        // If installing the movement method throws, the error is logged and the text is still
        // added, only without tappable links.
        try{
            linksView.setMovementMethod(LinkMovementMethod.getInstance());
        }catch (Exception e){
            DebugLog.logError(e);
        }
        applyFont(linksView,0,15,getColor("about_color"));
        container.addView(linksView);

        subscribedNoteView = new TextView(context);
        subscribedNoteView.setText(localize("already_icp_subscribed"));
        applyFont(subscribedNoteView,0,14,getColor("about_color"));
        container.addView(subscribedNoteView);
        hideCheckBox = new CheckBoxView(context);
        hideCheckBox.setCheckBoxSkin(getColor("settings_title"));
        hideCheckBox.setText(localize("do_not_show_again"));
        hideCheckBox.setChecked(false);
        // Each tap stores whatever getChecked returns at that moment under HIDE_ICP_VIEW, so the
        // stored value follows the box's latest state.
        hideCheckBox.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
                    boolean hide =hideCheckBox.getChecked();
                    AppPreferences.instance.putBoolean("HIDE_ICP_VIEW",hide);
            }
        });
        addView(hideCheckBox);
        continueButton = new ThemedButton(context);
        continueButton.setText(localize("continue"));
        int radius = dpToPx(8);
        continueButton.setCornerRadius(radius);
        addView(continueButton);

        // Runs last, once every view it configures exists.
        layoutViews();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Hides the navigation bars first, then shows only the back button and the localized
        // title.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("internet_calling_plan"),true);
    }

    public CallingPlanView(@NonNull Context context) {
        super(context);
    }
}
