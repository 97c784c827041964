/*
 * Shows a signup captcha as a three-column grid: a title row across the full width, then one
 * tappable tile per image, with a submit button underneath. Tapping a tile flips one character of
 * the selection string, and submitCaptcha sends that string as the answer through submitSignup.
 * Server payloads arrive through setData or reportResult and pass through handleCaptchaData, which
 * stores the token, phone fields and push flag, sizes selection to the image count and refills the
 * adapter. When reportResult gets otpSuccess, it builds an OtpView and then either pushes it or
 * passes the seconds to countdownListener.
 */
package com.ixnenex.octochat.views.signup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.json.JsonUtils;
import app.service.message.ResultCodes;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import app.config.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaptchaView extends OtpSignupView {


    protected RecyclerView recycler;
    protected CaptchaAdapter adapter;

    protected PrimaryButton submitButton;
    protected GridLayoutManager layoutManager;

    /**
     * Holds one character per image, '0' for unselected and '1' for selected. Index i is
     * images[i], which is adapter position i+1 because position 0 is the title row.
     */
    protected String selection; // 000000000 format
    protected String phoneNumberValue;
    protected String countryCodeValue;

    protected boolean pushMode = false;
    /**
     * Only called for an otpSuccess result when pushMode is false, so it must be assigned before
     * such a result can arrive.
     */
    public CountdownListener countdownListener = null;

    public CaptchaView(@NonNull Context context) {
        super(context);
    }

    /**
     * Passed to the adapter as its TileToggleListener, so position is already the image index.
     * setCharAt throws if position is not below selection's length, so handleCaptchaData must have
     * sized selection first.
     */
    private void setCodeChar(int position, char value)
    {
        StringBuilder sb = new StringBuilder(selection);
        sb.setCharAt(position,value);
        selection = sb.toString();
    }
    /**
     * Returns without touching the UI when there is no connection. Otherwise resetUi shows the
     * button spinner before the request goes out.
     */
    private void onSubmitTapped(BaseView sender){
       if (!ChatActionController.getInstance().ensureInternetConnection()){
            return;
       }
       resetUi();
       submitCaptcha(countryCodeValue,phoneNumberValue);
    }


    @Override
    public void resetUi() {
        super.resetUi();
        // The spinner is hidden again in postHideBlockUi, which reportResult calls once a response
        // arrives.
        postToMainThread(this::showSubmitSpinner);
    }

    protected void layoutViews()
    {
        int baseMargin = dpToPx(16);
        int navHeight = dpToPx(56);
        int buttonHeight = dpToPx(50);

        // Estimates 100dp per row of three tiles using integer division, plus 50dp for the title.
        // With 9 images the adapter count is 10, 10 / 3 = 3 rows, so 300dp + 50dp = 350dp.
        int recyclerItemsHeight = (adapter.getItemCount() / 3) * dpToPx(100);
        recyclerItemsHeight += dpToPx(50);

        // Caps the grid so two nav heights, the button and the status bar still fit. The capped
        // value is only applied on tablets, where lp.height is set explicitly.
        int maxHeight = getScreenHeight()-navHeight*2-buttonHeight-getStatusBarHeight();
        if (recyclerItemsHeight > maxHeight) recyclerItemsHeight = maxHeight;


        // Shared by the recycler and the button: full width on phones, a fixed 320dp column on
        // tablets.
        int viewWidth = FrameLayout.LayoutParams.MATCH_PARENT ;


        if (isTablet()) {
            viewWidth = dpToPx(320);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewWidth
                ,FrameLayout.LayoutParams.MATCH_PARENT);

        lp.topMargin = navHeight;
        // On phones the grid fills the height, so this bottom margin reserves space for the
        // bottom-aligned button plus a margin above and below it.
        lp.bottomMargin = baseMargin*2+buttonHeight;

        if (isTablet()) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.height = recyclerItemsHeight;
        }else{
            //for phones, ensure we have margins
            lp.setMarginStart(baseMargin);
            lp.setMarginEnd(baseMargin);
        }
        recycler.setLayoutParams(lp);

        FrameLayout.LayoutParams buttonLp = new FrameLayout.LayoutParams(viewWidth
                ,buttonHeight);

        if (isTablet()) {
            buttonLp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
            // On tablets the grid has a fixed height, so the button is placed just under it: nav
            // height plus grid height plus one margin from the top.
            buttonLp.topMargin = lp.topMargin+lp.height+baseMargin;
        }else {
            buttonLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            buttonLp.bottomMargin = baseMargin;
        }
        buttonLp.setMarginStart(baseMargin);
        buttonLp.setMarginEnd(baseMargin);

        submitButton.setLayoutParams(buttonLp);
    }
    /**
     * Does nothing unless the response has captchaData, and countryCode, phoneNumber and push are
     * only read inside that branch. The title comes from title_en, replaced by title_ar when the
     * app is in Arabic, and is put into the localized verify_message wherever $title appears.
     */
    protected void handleCaptchaData(JSONObject response){

        if (response.has("captchaData")){

            JSONObject data = response.optJSONObject("captchaData");
            if (data != null) {


                if (data.has("reg_token")){
                    token = data.optString("reg_token");
                }

                JSONObject captchaType = data.optJSONObject("type");
                JSONArray captchas = data.optJSONArray("images");

                String title = "";

                if (captchaType != null) {
                    title = captchaType.optString("title_en");
                    if (App.instance.isArabic()){
                        title = captchaType.optString("title_ar");
                    }
                }
                String fullTitle = localize("verify_message").replace("$title",title);
                // selection is reset to all zeros only when an images array is present. Without
                // one, the adapter receives null and getItemCount becomes 0.
                if (captchas!=null) selection = repeatString("0",captchas.length());
                adapter.setItems(fullTitle,captchas);
                adapter.notifyDataSetChanged();
            }
            if (response.has("countryCode")){
                countryCodeValue = response.optString("countryCode");
            }
            if (response.has("phoneNumber")){
                phoneNumberValue = response.optString("phoneNumber");
            }
            // Only the presence of the key matters, and this method only ever sets the flag, never
            // clears it.
            if (response.has("push")){
                pushMode = true;
            }
        }
    }

    /**
     * Pre-sizes the buffer and appends src times times. For example ("0", 3) gives "000", and
     * times of zero or less gives an empty string.
     */
    protected String repeatString(String src,int times){
        StringBuilder sb = new StringBuilder(src.length() * times);
        while (times-->0)sb.append(src);
        return sb.toString();
    }
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        recycler = new RecyclerView(context);
        addView(recycler);
        // The adapter must exist before layoutViews runs, because layoutViews reads its item
        // count.
        adapter = new CaptchaAdapter(context, this::setCodeChar);
        recycler.setAdapter(adapter);

        layoutManager = new GridLayoutManager(context, 3);
        // The title at position 0 spans all three columns, and every image tile takes one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isTitlePosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        recycler.setLayoutManager(layoutManager);
        recycler.setHasFixedSize(true);

        submitButton = new PrimaryButton(context);
        submitButton.setText(localize("verify"));
        submitButton.setOnTapListener(this::onSubmitTapped);

        addView(submitButton);
        // The first layout happens with no images, so the count is 0 and the estimated grid height
        // is just the 50dp title allowance.
        layoutViews();

    }

    @Override
    protected void showError(int errorCode, String errorMessage) {
        // Shows the internal-error alert only when the network is down or the code is one of the
        // listed values. Any other error code produces no alert here.
        if (!ChatActionController.getInstance().isNetworkAvailable() ||
                (errorCode==-3)||(errorCode==ResultCodes.negOne)||(errorCode==ResultCodes.negSeven)||(errorCode==ResultCodes.negForty)||(errorCode==ResultCodes.negTwo)){
            setNavigationFlag(true);
            App.instance.showAlertPopup(localize("server_error_internal"));
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen height and width feed both layoutViews and the cell sizes, so the layout is
        // recalculated when the configuration changes.
        layoutViews();
    }

    @Override
    public void postHideBlockUi() {
        super.postHideBlockUi();
        postToMainThread(this::hideSubmitSpinner);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        handleCaptchaData(data);
        // handleCaptchaData may change the item count, so layoutViews runs again to resize the
        // grid and reposition the button.
        layoutViews();
    }

    @Override
    protected void reportResult(JSONObject response) {
        super.reportResult(response);
        // The loader and the button spinner are hidden before the response is checked, so they are
        // cleared even when response is null.
        LoaderPopupView.getInstance().hide();
        postHideBlockUi();
        if (response!=null){
            if (response.optBoolean("otpSuccess")){

                OtpView otpView = new OtpView(getContext());
                // The inherited countryCode is set on the view, while the data object carries
                // countryCodeValue taken from the captcha payload.
                otpView.countryCode = countryCode;
                JSONObject data = new JSONObject();
                JsonUtils.put(data,"countryCode",countryCodeValue);
                JsonUtils.put(data,"phoneNumber",phoneNumberValue);
                JsonUtils.put(data,"otpCode",response.optString("otpCode"));
                JsonUtils.put(data,"seconds",response.optString("seconds"));
                otpView.setData(data);
                otpView.startCountdown();
                setNavigationFlag(false);
                if (pushMode){
                    ChatActionController.getInstance().pushView(otpView,true);
                }else{
                    // Integer.parseInt throws on empty or non-numeric text, so this path needs a
                    // numeric seconds value in the response.
                    countdownListener.onCountdown(Integer.parseInt(response.optString("seconds")));
                }

            }else if (response.has("captchaData")){ //retry captch
                handleCaptchaData(response);

            }else if (response.has("errorMessage")){ //report error

                // errorMessage is read as an int here. Codes 12 and 7 lead to the retry popup, and
                // any other code shows messageString if it is non-empty.
                if (response.optInt("errorMessage")==12 || response.optInt("errorMessage")==7){

                    // The popup is marked pending before it is shown and cleared with
                    // removePendingPopup after the primary action completes.
                    PopupOverlay.getInstance().showPendingAttachment();
                    ChatActionController.getInstance().showPopupWithButtons(localize("wrong_captcha_title"), localize("retry"), null, new PopupFactory.PopupActionListener() {
                        @Override
                        public void onPrimaryAction(PopupFactory.PopupButton sender) {
                            // Clears the answer to nine '0' characters and shows the loader before
                            // requesting again through submitOtp.
                            selection = "000000000";
                            PopupOverlay.getInstance().dismissTopPopup();
                            LoaderPopupView.getInstance().showOnMainThread(null);
                            submitOtp(countryCodeValue,phoneNumberValue);
                            PopupOverlay.getInstance().removePendingPopup();
                        }

                        @Override
                        public void onSecondaryAction(PopupFactory.PopupButton sender) {

                        }
                    });


                }else{
                    if (!response.optString("messageString").isEmpty()){
                        setNavigationFlag(true);
                        App.instance.showAlertPopup(response.optString("messageString"));
                    }
                }
            }
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.setTitleWithFlag(localize("captcha"),true);
        mNavigationView.showBackButton();
    }

    private void hideSubmitSpinner(){
        submitButton.hideSpinner();
    }
    private void showSubmitSpinner()
    {
        submitButton.showSpinner();
    }

    protected void submitCaptcha(String countryCode,String phoneNumber){
        submitSignup(countryCode,phoneNumber,selection);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    /**
     * One tile holding an image and a small check icon. The selected state is not stored
     * separately; it is read back from the image alpha.
     */
    public class CaptchaCell extends BaseView{

        ImageView image;
        ImageView check;
        public CaptchaCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);

            addView(image);
            check = new ImageView(context);
            check.setId(View.generateViewId());
            check.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
            addView(check);
            check.setVisibility(View.GONE);


            setBackgroundColor(getColor("captcha_cell_bg_color"));

            layoutCell();
        }

        protected void layoutCell(){
            int checkSize = dpToPx(16);
            int itemMargin = dpToPx(5);
            // Splits the screen width, minus 16dp padding on each side, into three and subtracts 3
            // px for the cell margins. At 1080 px wide and density 3 that is (1080 − 96) / 3 − 3 =
            // 325 px; tablets use a fixed 100dp instead.
            int imageSize = ((getScreenWidth()-dpToPx(32))/3)-3;
            if (isTablet())imageSize = dpToPx(100);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageSize,imageSize);
            lp.gravity = Gravity.CENTER;
            image.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(checkSize,checkSize);

            lp.gravity = Gravity.BOTTOM|Gravity.END;
            lp.setMarginEnd(itemMargin);
            lp.bottomMargin = itemMargin;
            check.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            lp.setMarginEnd(3);
            lp.bottomMargin = 3;
            // The 3 px end and bottom margins on each cell match the 3 px taken off imageSize
            // above.
            setLayoutParams(lp);

        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);


            // Loading a new image resets the tile to unselected: the check is GONE and the alpha
            // is full, so isSelected returns false.
            if(data.has("image")){
                ImageLoader.loadWithEmptySignature(Core.INSTANCE.getServerAddress() + data.optString("image"), image);
                check.setVisibility(View.GONE);
                image.setImageAlpha(255);
            }
        }

        @Override
        public void setSelected(boolean selected){
            if (selected){
                image.setImageAlpha(90);
                check.setVisibility(View.VISIBLE);
            }else{
                image.setImageAlpha(255);
                check.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public boolean isSelected(){
            // An alpha of exactly 90 is only set by setSelected(true), so the alpha doubles as the
            // selection flag.
            return (image.getImageAlpha()==90);
        }
    }

    /**
     * Maps position 0 to the title and positions 1..n to images[0..n-1], which is why item count
     * and toggle indices are offset by one.
     */
    public class CaptchaAdapter extends RecyclerView.Adapter<CaptchaAdapter.CaptchaHolder>{


        private final Context context;
        private JSONArray images = null;
        private String title = null;

        private final TileToggleListener listener;
        public CaptchaAdapter(Context context, TileToggleListener listener){
            this.context = context;
            this.listener = listener;
        }

        /**
         * Flips the cell and reports position-1, so the selection character lines up with its
         * image. Tapping adapter position 4 writes index 3 of selection.
         */
        private void toggle(CaptchaHolder holder, int position,View sender){
            if (holder.view.isSelected()){//was already selected
                //set to not selected;
                holder.view.setSelected(false);
                listener.onToggle(position-1,'0');
            }else{
                //toggle selection
                holder.view.setSelected(true);
                listener.onToggle(position-1,'1');
            }
        }
        @Override
        public void onBindViewHolder(@NonNull CaptchaHolder holder, int position) {
            if (position == 0  && title!=null){
                holder.view.setText(title);
                return;
            }
                String src = images.optString(position - 1);
                JSONObject root = new JSONObject();
                JsonUtils.put(root,"image",src);
                holder.view.setData(root);


            ((CaptchaCell)holder.view).image.setOnClickListener(view ->{
                toggle(holder,position,view);
            });


        }

        @NonNull
        @Override
        public CaptchaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            CaptchaHolder holder = null;
            // viewType 0 comes from getItemViewType for the title position. Every other position
            // gets an image tile.
            if (viewType == 0) holder = new CaptchaHolder(new LabelView(context),true);
            else{
                holder = new CaptchaHolder(new CaptchaCell(context),false);
            }

            return holder;
        }
        public void setItems(String title, JSONArray images){
            this.title = title;
            this.images = images;
        }


        @Override
        public int getItemCount() {
            // With no images even the title row is hidden, because the count drops to zero instead
            // of one.
            if (images == null) return 0;
            return images.length() + 1;
        }

        public boolean isTitlePosition(int pos){
            return (pos == 0);
        }

        @Override
        public int getItemViewType(int position) {
            return isTitlePosition(position)? 0 : 1;
        }

        private class CaptchaHolder extends RecyclerView.ViewHolder{

            public BaseView view;
            public CaptchaHolder(@NonNull View itemView, boolean titleView) {
                super(itemView);

                // The cast depends on onCreateViewHolder pairing CaptchaCell with false and
                // LabelView with true. Title labels are set to wrap, start-aligned at size 18,
                // with vertical margins.
                if (!titleView){
                    view = (CaptchaCell)itemView;
                }else{
                    view = (LabelView)itemView;

                    ((LabelView)view).getLabel().setSingleLine(false);
                    applyFont(((LabelView)view).getLabel(),Typeface.NORMAL,18,getColor("text_color"));
                    ((LabelView)view).setTextGravity(Gravity.START);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);


                    lp.setMargins(0,dpToPx(16),0,dpToPx(20));
                    view.setLayoutParams(lp);
                }
            }
        }

    }

    /**
     * Reports an image index and its new '0' or '1' character. The view wires it to setCodeChar.
     */
    public interface TileToggleListener{
        void onToggle(int position,char value);
    }

    /**
     * Receives the countdown length in seconds after a successful captcha when the OTP view is not
     * pushed.
     */
    public interface CountdownListener{
        void onCountdown(int seconds);
    }
}
