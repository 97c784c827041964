package com.huawei.hms.maps.provider.cache;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.maps.MapClientIdentify;
import com.huawei.hms.maps.foundation.cache.PetalMapsUrlCache;
import com.huawei.hms.maps.foundation.cache.ServerAddressCache;
import com.huawei.hms.maps.foundation.utils.CountryCodeUtil;
import com.huawei.hms.maps.foundation.utils.SdkVersionUtil;
import com.huawei.hms.maps.foundation.utils.StatementConfig;
import com.huawei.hms.maps.provider.client.copyright.CopyrightClient;
import com.huawei.hms.maps.provider.client.copyright.dto.CopyrightRequestDTO;
import com.huawei.hms.maps.provider.client.copyright.dto.CopyrightResponseDTO;
import com.huawei.hms.maps.provider.huawei.adv.R;
import com.huawei.hms.maps.provider.logpush.LogPushManager;
import com.huawei.hms.maps.provider.logpush.dto.ClickEventLog;
import com.huawei.hms.maps.provider.util.CopyrightDialog;
import com.huawei.hms.maps.provider.util.CopyrightWebViewDialog;
import com.huawei.hms.maps.utils.LogM;

import io.reactivex.schedulers.Schedulers;

import scheduler.AndroidSchedulers;

import io.reactivex.Observable;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

/**
 * Registered as the close listener of the web view dialog, so onClose is invoked when that dialog
 * asks to be closed.
 */
public class CopyrightDelegate implements CopyrightWebViewDialog.CloseListener {
    private static final String TAG = "CopyrightDelegate";

    private static final String PETAL_MAPS_PACKAGE = "com.huawei.maps.app";

    private static final String PETAL_MAPS_DEEP_LINK = "petalmaps://nearbySearch";

    private Context context;

    private LinearLayout copyrightLayout;

    private LayoutInflater layoutInflater;

    private CopyrightWebViewDialog webViewDialog;

    private CopyrightDialog statementDialog;

    private FrameLayout.LayoutParams layoutParams;

    private String htmlData;

    /**
     * Built once per instance from the static language field, which is already "en" because static
     * fields are set before any instance exists; StatementAddressConsumer appends this path to the
     * fetched server address.
     */
    private String statementPath = "consumer/" + language
            + "/doc/development/HMSCore-Guides/map-data-copyright-statement-0000001050166543";

    private int gravity = Gravity.BOTTOM | Gravity.START;

    private String copyrightUrl = null;

    private String petalMapsUrl = null;

    /**
     * The value -1 marks a margin not yet read from the dimension resources; createLayout only
     * fills margins still at -1, so margins accepted by setMargins before layout creation are
     * kept.
     */
    private int marginStart = -1;

    private int marginTop = -1;

    private int marginEnd = -1;

    private int marginBottom = -1;

    private String countryCode;

    private boolean apkExists = false;

    private Disposable copyrightDisposable;

    /**
     * True from the start of requestCopyrightData until onCopyrightReady runs; while set,
     * showCopyrightStatement defers the tap instead of showing possibly missing content.
     */
    private volatile boolean requestingCopyright;

    /**
     * Set when the statement was requested during a fetch; onCopyrightReady clears it and opens
     * the dialog once.
     */
    private volatile boolean pendingStatementClick;

    private Disposable websiteDisposable;

    /**
     * True while the website address fetch is running; openPetalMaps uses it to queue the website
     * fallback.
     */
    private volatile boolean websiteRequesting;

    /**
     * A queued website open that WebsiteUrlConsumer or WebsiteErrorConsumer consumes and clears.
     */
    private volatile boolean websitePending;

    /**
     * Free space in pixels between the parent's width and the layout's width, computed lazily by
     * checkHorizontalScope; 0 means not yet computed.
     */
    private int horizontalRange;

    private int verticalRange;

    private static String language = "en";

    public CopyrightDelegate(Context context) {
        this.context = context;
    }

    /**
     * synchronously request the copyright statement
     */
    private static CopyrightResponseDTO requestCopyright(CopyrightRequestDTO dto) {
        // Blocking network call; it is only run inside Observable.fromCallable on the io
        // scheduler, never on the main thread.
        return new CopyrightClient().requestCopyright(dto);
    }

    /**
     * create layout: when the init method is called, return the created layout.
     */
    private LinearLayout createLayout(Context context) {
        // Each margin is read from resources only if still unset, so repeated createLayout calls
        // do not overwrite margins set by the caller.
        if (marginStart == -1) {
            marginStart = context.getResources().getDimensionPixelOffset(R.dimen.legal_margin_start);
        }
        if (marginTop == -1) {
            marginTop = context.getResources().getDimensionPixelOffset(R.dimen.legal_margin_top);
        }
        if (marginEnd == -1) {
            marginEnd = context.getResources().getDimensionPixelOffset(R.dimen.legal_margin_end);
        }
        if (marginBottom == -1) {
            marginBottom = context.getResources().getDimensionPixelOffset(R.dimen.legal_margin_bottom);
        }
        layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent, so the returned legal_layout is detached and the caller must
        // add it to a FrameLayout for the FrameLayout.LayoutParams to apply.
        View parent = layoutInflater.inflate(R.layout.layout_water_mark, null);
        copyrightLayout = parent.findViewById(R.id.legal_layout);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Passing true lets a watch device force bottom-center placement for the first layout.
        updateLayoutParams(true);
        try {
            // A failure to start the fetches is only logged; the layout is still returned and taps
            // will report missing content.
            requestCopyrightData();
        } catch (Exception e) {
            LogM.e(TAG, "init copyright url failed: " + e.getMessage(), true);
        }
        return copyrightLayout;
    }

    /**
     * Dismiss the dialog.
     */
    private void dismissDialog(View view) {
        if (statementDialog != null) {
            statementDialog.dismiss();
        }
    }

    /**
     * show the copyright statement page by webview dialog
     */
    private void showWebViewDialog(String url, String html) {
        try {
            // With neither a URL nor HTML there is nothing to load, so the method returns without
            // logging a click.
            if (html == null && url == null) {
                LogM.e(TAG, "show copyright statement dialog failed");
                return;
            }
            // The dialog is created once, using the application context, and reused on later taps;
            // if no app context exists it stays null and the failure is logged below.
            if (webViewDialog == null) {
                Context appContext = MapClientIdentify.getAppContext();
                if (appContext != null) {
                    webViewDialog = new CopyrightWebViewDialog(appContext, layoutInflater);
                    webViewDialog.setCloseListener(this);
                } else {
                    LogM.e(TAG, "showWebViewDialog: show copyright WebView dialog failed: appContext == null");
                }
            }
            if (webViewDialog != null) {
                webViewDialog.setContent(url, html);
                webViewDialog.show();
                // Logging a success and returning skips the "failed" log that every other path
                // through this method reaches.
                logClick("copyright", "success");
                return;
            }
        } catch (Exception e) {
            LogM.e(TAG, "show copyright WebView dialog failed: " + e.getMessage(), true);
        }
        // Reached when the dialog could not be created or an exception was thrown while showing
        // it.
        logClick("copyright", "failed");
    }

    private void updateLayoutParams(boolean watermark) {
        if (copyrightLayout != null && layoutParams != null && context != null) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_WATCH) {
                copyrightLayout.getChildAt(0).setOnClickListener(null);
                if (watermark) {
                    // On watches the first layout is forced to bottom-center with only the bottom
                    // margin; later calls with false apply the stored gravity instead.
                    gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    layoutParams.bottomMargin = marginBottom;
                } else {
                    // The stored gravity is reused here, so on a watch the bottom-center value set
                    // at creation remains unless setGravity changed it.
                    applyGravity(gravity);
                }
            } else {
                copyrightLayout.getChildAt(0).setOnClickListener(view -> onLegalClick(view));
                applyGravity(gravity);
            }
            // Gravity and margins take effect only once the params are set again on the layout,
            // which makes its parent lay it out anew.
            layoutParams.gravity = gravity;
            copyrightLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * check the horizontal range of the view.
     *
     * @param tag        the tag to picking out the error log.
     * @param horizontal the horizontal value to check.
     * @return true is in the range.
     */
    private boolean checkHorizontalScope(String tag, int horizontal) {
        // The range is computed once, on the first check after the layout is attached to a
        // ViewGroup parent. If it is not yet attached, the range stays 0 and only a value of 0
        // passes.
        if (horizontalRange == 0) {
            if (copyrightLayout != null && copyrightLayout.getParent() instanceof ViewGroup) {
                horizontalRange = ((ViewGroup) copyrightLayout.getParent()).getWidth() - copyrightLayout.getWidth();
            }
        }

        // Example: a parent 1080 px wide and a layout 200 px wide give a range of 880, so 880
        // passes while 900 or -1 fails.
        boolean ret = horizontal >= 0 && horizontal <= horizontalRange;
        if (!ret) {
            LogM.e(TAG, "checkHorizontalScope Failed: " + tag + " is out of range");
        }
        return ret;
    }

    private void applyGravity(int gravity) {
        switch (gravity) {
            // Each case sets the margins for the two edges the layout is anchored to and zeroes
            // the opposite ones; the default case leaves the params unchanged, so any other
            // gravity keeps the previous margins.
            case Gravity.BOTTOM | Gravity.START: {
                layoutParams.setMarginStart(marginStart);
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = marginBottom;
                layoutParams.setMarginEnd(0);
                break;
            }
            case Gravity.BOTTOM | Gravity.END: {
                layoutParams.setMarginEnd(marginEnd);
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = marginBottom;
                layoutParams.setMarginStart(0);
                break;
            }
            case Gravity.TOP | Gravity.START: {
                layoutParams.setMarginStart(marginStart);
                layoutParams.topMargin = marginTop;
                layoutParams.bottomMargin = 0;
                layoutParams.setMarginEnd(0);
                break;
            }
            case Gravity.TOP | Gravity.END: {
                layoutParams.setMarginEnd(marginEnd);
                layoutParams.topMargin = marginTop;
                layoutParams.bottomMargin = 0;
                layoutParams.setMarginStart(0);
                break;
            }
            default: {
                LogM.d(TAG, "gravity is other");
                break;
            }
        }
    }

    /**
     * the onclick method for petal maps
     */
    private void onPetalMapsClick(View view) {
        openPetalMaps();
        if (this.statementDialog != null) {
            this.statementDialog.dismiss();
        }
    }

    /**
     * log the click button location and state.
     *
     * @param location the button location on the dialog.
     * @param state    the state after click.
     */
    private void logClick(String location, String state) {
        // Builds a click event with the location and result, plus the SDK version, app id and
        // current time, and hands it to LogPushManager.
        ClickEventLog logDto = new ClickEventLog();
        logDto.setLocation(location);
        logDto.setAction("click");
        logDto.setResult(state);
        logDto.setService("hmsmap");
        logDto.setSdkVersion(SdkVersionUtil.getSdkVersion());
        logDto.setAppId(MapClientIdentify.getAppId());
        logDto.setTimestamp(System.currentTimeMillis());
        LogPushManager.push(logDto);
    }

    private boolean checkPadding(int paddingStart, int paddingTop, int paddingEnd, int paddingBottom) {
        // The checks short-circuit in this order, so only the first out-of-range value is logged;
        // paddings are checked against the same ranges used for margins.
        return checkHorizontalScope("paddingStart", paddingStart) && checkHorizontalScope("paddingEnd", paddingEnd)
                && checkVerticalScope("paddingBottom", paddingBottom) && checkVerticalScope("paddingTop", paddingTop);
    }

    /**
     * check the vertical range of the view.
     *
     * @param tag      the tag to picking out the error log.
     * @param vertical the vertical value to check.
     * @return true is in the range.
     */
    private boolean checkVerticalScope(String tag, int vertical) {
        // Same lazy computation as the horizontal check, using heights; a layout taller than its
        // parent gives a negative range that no value can pass.
        if (verticalRange == 0) {
            if (copyrightLayout != null && copyrightLayout.getParent() instanceof ViewGroup) {
                verticalRange = ((ViewGroup) copyrightLayout.getParent()).getHeight() - copyrightLayout.getHeight();
            }
        }

        boolean ret = vertical >= 0 && vertical <= verticalRange;
        if (!ret) {
            LogM.e(TAG, "checkVerticalScope Failed: " + tag + " is out of range");
        }
        return ret;
    }

    /**
     * the onclick method for statement
     */
    private void onStatementClick(View view) {
        // The statement is shown, or queued if still loading, before the choice dialog is closed.
        showCopyrightStatement();
        if (statementDialog != null) {
            statementDialog.dismiss();
        }
    }

    /**
     * the onclick method for logo
     */
    private void onLegalClick(View view) {
        showCopyrightDialog();
    }

    private void requestCopyrightData() {
        // Set before either fetch starts so a statement tap made during loading is queued rather
        // than shown empty.
        requestingCopyright = true;
        // When HTML requests are enabled, the statement HTML is fetched first and the address path
        // is only a fallback; otherwise only the server address is fetched.
        if (StatementConfig.isHtmlRequestEnabled()) {
            final CopyrightRequestDTO dto = new CopyrightRequestDTO();
            cancelCopyrightRequest();
            // The call runs on the io scheduler and the consumers run on the main thread, so they
            // may touch views and dialogs directly.
            copyrightDisposable = Observable.fromCallable(() -> requestCopyright(dto))
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new StatementHtmlConsumer(), new StatementHtmlErrorConsumer());
        } else {
            requestCopyrightHtml();
        }
        // A cached website URL makes the network fetch unnecessary; otherwise the fetch runs in
        // the background and petalMapsUrl stays empty until WebsiteUrlConsumer fills it.
        this.petalMapsUrl = getCachedWebsiteUrl();
        if (!TextUtils.isEmpty(this.petalMapsUrl)) {
            return;
        }
        websiteRequesting = true;
        cancelWebsiteRequest();
        websiteDisposable = Observable.fromCallable(ServerAddressCache::getWebsiteAddress)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new WebsiteUrlConsumer(), new WebsiteErrorConsumer());
    }

    /**
     * obtain the cached Petal Maps website address.
     *
     * @return the cached website address.
     */
    private String getCachedWebsiteUrl() {
        return PetalMapsUrlCache.getUrl();
    }

    private void requestCopyrightHtml() {
        cancelCopyrightRequest();
        copyrightDisposable = Observable.fromCallable(ServerAddressCache::getCopyrightAddress)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new StatementAddressConsumer(), new StatementAddressErrorConsumer());
    }

    /**
     * unsubscribe the copyright request
     */
    private void cancelCopyrightRequest() {
        // Nulling the field after dispose lets the next request start fresh; an already disposed
        // subscription is left as is.
        if (copyrightDisposable != null && !copyrightDisposable.isDisposed()) {
            copyrightDisposable.dispose();
            copyrightDisposable = null;
            LogM.d(TAG, "unSubscribe request Copyright");
        }
    }

    /**
     * unsubscribe the website address request
     */
    private void cancelWebsiteRequest() {
        if (websiteDisposable != null && !websiteDisposable.isDisposed()) {
            websiteDisposable.dispose();
            websiteDisposable = null;
            LogM.d(TAG, "unSubscribe request PetalMapsWebsiteUrl");
        }
    }

    /**
     * show the copyright dialog
     */
    private void showCopyrightDialog() {
        try {
            // The dialog view, its country-specific labels and its click handlers are built once;
            // the country code is read only then, so a later change is not reflected.
            if (this.statementDialog == null) {
                Context appContext = MapClientIdentify.getAppContext();
                if (appContext != null && this.layoutInflater != null) {
                    View view = this.layoutInflater.inflate(R.layout.layout_copyright_dialog, null);
                    countryCode = CountryCodeUtil.getCountryCode();
                    LogM.d(TAG, "country code is " + countryCode);
                    TextView tvMapStatement = view.findViewById(R.id.tvMapStatement);
                    TextView tvMapPetal = view.findViewById(R.id.tvMapPetal);
                    // For country code CN, matched in either case, the two labels are replaced
                    // with fixed localized text; other codes keep the layout's default text.
                    if (countryCode != null && (countryCode.equals("CN") || countryCode.equals("cn"))) {
                        tvMapStatement.setText("地图数据版权声明");
                        tvMapPetal.setText("探索花瓣地图");
                    }
                    // The three buttons open the statement, open the external app, or close the
                    // dialog; the first two also close the dialog themselves.
                    view.findViewById(R.id.copyright_dialog_legal).setOnClickListener(v -> onStatementClick(v));
                    view.findViewById(R.id.copyright_dialog_petal_maps).setOnClickListener(v -> onPetalMapsClick(v));
                    view.findViewById(R.id.copyright_dialog_cancel).setOnClickListener(v -> dismissDialog(v));
                    this.statementDialog = new CopyrightDialog(appContext, view);
                } else {
                    LogM.e(TAG, "onLegalMarkClicked: create copyright dialog failed: appContext == null");
                }
            }
            if (this.statementDialog != null) {
                this.statementDialog.show();
                logClick("logo", "success");
                return;
            }
        } catch (Exception e) {
            LogM.e(TAG, "show copyright dialog failed: " + e.getMessage(), true);
        }
        logClick("logo", "failed");
    }

    /**
     * open the page of the website
     */
    private void openWebsite() {
        // Without a URL, from the cache or the fetch, nothing can be opened.
        if (this.petalMapsUrl == null) {
            LogM.e(TAG, "show Petalmaps website page failed: downloadUrl = null");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity, and
            // Android rejects startActivity from a non-Activity context without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(this.petalMapsUrl));
            // After release the context is null, so the call falls through to the failure log
            // below.
            if (this.context != null) {
                this.context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            LogM.e(TAG, "open browse for Petalmaps website failed: " + e.getMessage(), true);
        }
        LogM.e(TAG, "open browse for Petalmaps website failed: find browse failed");
    }

    /**
     * handle the pending click and clean the request if is complete
     */
    private void onCopyrightReady() {
        cancelCopyrightRequest();
        requestingCopyright = false;
        // A tap made during loading is now served with whatever content arrived; if both are
        // empty, it is logged as a failed click.
        if (pendingStatementClick) {
            pendingStatementClick = false;
            if (TextUtils.isEmpty(htmlData) && TextUtils.isEmpty(copyrightUrl)) {
                LogM.e(TAG, "show copyright statement dialog failed: htmlData = null && copyrightUrl = null");
                logClick("copyright", "failed");
                return;
            }
            showWebViewDialog(copyrightUrl, htmlData);
        }
    }

    /**
     * create the copyright layout with the delegate's context.
     *
     * @return the created layout.
     */
    public LinearLayout createLayout() {
        // Uses the context given to the constructor; calling it after release passes a null
        // context.
        return createLayout(context);
    }

    /**
     * change the gravity of the copyright layout.
     *
     * @param gravity the watermark location. Supports Gravity.START | Gravity.BOTTOM, Gravity.END | Gravity.BOTTOM,
     *                Gravity.START | Gravity.TOP and Gravity.END | Gravity.TOP. The default is Gravity.START | Gravity.BOTTOM.
     */
    public void setGravity(int gravity) {
        // The stored margins are checked against the parent's free space before the new gravity is
        // taken; if any is out of range, the call changes nothing.
        if (checkPadding(marginStart, marginTop, marginEnd, marginBottom)) {
            this.gravity = gravity;
            updateLayoutParams(false);
        }
    }

    /**
     * set the margins of the copyright layout.
     *
     * @param start  the start padding of the copyright layout.
     * @param top    the top padding of the copyright layout.
     * @param end    the end padding of the copyright layout.
     * @param bottom the bottom padding of the copyright layout.
     * @return the success status of setting the paddings.
     */
    public boolean setMargins(int start, int top, int end, int bottom) {
        if (copyrightLayout == null) {
            return false;
        }

        // On watches, two sentinel calls toggle visibility instead of setting margins: start
        // Integer.MAX_VALUE with the other three at -1 shows the watermark, and start
        // Integer.MIN_VALUE with the others at -1 hides it; both return false.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_WATCH) {
            boolean allDefault = (top == -1 && end == -1 && bottom == -1);
            if (start == Integer.MAX_VALUE && allDefault) {
                copyrightLayout.setVisibility(View.VISIBLE);
                return false;
            } else if (start == Integer.MIN_VALUE && allDefault) {
                copyrightLayout.setVisibility(View.GONE);
                return false;
            }
        }

        // Margins are stored only if all four fit the parent's free space; otherwise the old
        // margins and placement stay and false is returned.
        if (checkPadding(start, top, end, bottom)) {
            marginStart = start;
            marginTop = top;
            marginEnd = end;
            marginBottom = bottom;
            updateLayoutParams(false);
            return true;
        }
        return false;
    }

    /**
     * check whether the corresponding APK is installed
     */
    public boolean isAppInstalled(Context context, String packageName) {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                // getApplicationInfo throws NameNotFoundException for a missing package, so
                // reaching the return means the package is installed; an empty name returns false
                // without a lookup.
                context.getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogM.e(TAG, "check apk exist failed: " + e.getMessage(), true);
        }
        return false;
    }

    /**
     * release the delegate and cancel the requests
     */
    public void release() {
        // Restores all state to its constructed defaults, closes any open dialog, disposes both
        // fetches so their consumers no longer run, and drops the context last.
        htmlData = null;
        layoutParams = null;
        apkExists = false;
        copyrightLayout = null;
        requestingCopyright = false;
        pendingStatementClick = false;
        websiteRequesting = false;
        websitePending = false;
        gravity = Gravity.BOTTOM | Gravity.START;
        if (webViewDialog != null) {
            if (webViewDialog.isShowing()) {
                webViewDialog.dismiss();
            }
            webViewDialog = null;
        }
        if (statementDialog != null) {
            if (statementDialog.isShowing()) {
                statementDialog.dismiss();
            }
            statementDialog = null;
        }
        cancelCopyrightRequest();
        cancelWebsiteRequest();
        context = null;
    }

    /**
     * show the copyright statement
     */
    public void showCopyrightStatement() {
        LogM.e(TAG, "onCopyrightStatementClicked: isRequestingCopyright = " + requestingCopyright);
        // While loading, the tap is only recorded; onCopyrightReady will show the dialog when the
        // fetch finishes.
        if (requestingCopyright) {
            pendingStatementClick = true;
            return;
        }
        showWebViewDialog(copyrightUrl, htmlData);
    }

    /**
     * open Petal Maps by deep link, falling back to the website
     */
    public void openPetalMaps() {
        // The result is stored and logged only; the deep link below is attempted whether or not
        // the package is found.
        apkExists = isAppInstalled(context, PETAL_MAPS_PACKAGE);
        LogM.e(TAG, "onPetalMapsClicked: isApkExist = " + apkExists);
        try {
            Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
            deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            deepLinkIntent.setData(Uri.parse(PETAL_MAPS_DEEP_LINK));
            // If no app handles the deep link, startActivity throws and the catch block falls back
            // to the website.
            if (context != null) {
                logClick("exploreapp", "openapp");
                context.startActivity(deepLinkIntent);
                return;
            }
        } catch (Exception e) {
            LogM.e(TAG, "open petal maps app failed: " + e.getMessage(), true);
            logClick("exploreapp", "tohomepage");
            // The fallback prefers the cached URL; otherwise, if the website fetch is still
            // running, opening is queued for WebsiteUrlConsumer, and if not, openWebsite uses
            // whatever petalMapsUrl already holds.
            String cachedUrl = getCachedWebsiteUrl();
            if (!TextUtils.isEmpty(cachedUrl)) {
                petalMapsUrl = cachedUrl;
            } else {
                if (websiteRequesting) {
                    websitePending = true;
                    return;
                }
            }
            openWebsite();
        }
    }

    @Override
    public void onClose() {
        // Called by the web view dialog through CloseListener; the dialog instance is kept for
        // reuse.
        if (webViewDialog != null) {
            webViewDialog.dismiss();
        }
    }

    /**
     * Success callback for the HTML fetch; the Consumer interface is used untyped, so accept casts
     * the emitted value.
     */
    class StatementHtmlConsumer implements Consumer {
        private StatementHtmlConsumer() {}

        public void onResult(CopyrightResponseDTO response) {
            // A missing response or body is treated like an error and switches to the
            // server-address path, so requestingCopyright stays true until that fetch finishes.
            if (response == null || response.getResponseString() == null) {
                LogM.e(TAG, "get copyright statement html data failed: htmlData = null");
                requestCopyrightHtml();
            } else {
                CopyrightDelegate.this.htmlData = response.getResponseString();
                onCopyrightReady();
            }
        }

        @Override
        public void accept(Object o) {
            onResult((CopyrightResponseDTO) o);
        }
    }

    /**
     * Error callback for the HTML fetch; it also falls back to the server-address fetch instead of
     * ending loading.
     */
    class StatementHtmlErrorConsumer implements Consumer {
        private StatementHtmlErrorConsumer() {}

        public void onError(Throwable e) {
            LogM.e(TAG, "get copyright statement html data failed: " + e.getMessage(), true);
            requestCopyrightHtml();
        }

        @Override
        public void accept(Object o) {
            onError((Throwable) o);
        }
    }

    class StatementAddressConsumer implements Consumer {
        private StatementAddressConsumer() {}

        /**
         * Example: for an address A the result is A followed by "consumer/en/doc/...", so A is
         * used as a prefix without any separator added.
         */
        public void onResult(String copyrightAddress) {
            if (!TextUtils.isEmpty(copyrightAddress)) {
                LogM.e(TAG, "copyrightAddress=" + copyrightAddress);
                CopyrightDelegate.this.copyrightUrl = copyrightAddress + statementPath;
            } else {
                LogM.e(TAG, "get copyright statement address failed: copyrightAddress = null");
            }
            // Loading ends even when the address is empty, so a queued tap is reported as failed
            // unless htmlData was set earlier.
            onCopyrightReady();
        }

        @Override
        public void accept(Object o) {
            onResult((String) o);
        }
    }

    class StatementAddressErrorConsumer implements Consumer {
        private StatementAddressErrorConsumer() {}

        public void onError(Throwable e) {
            LogM.e(TAG, "get copyright statement address failed: " + e.getMessage(), true);
            // An error also ends loading, so a queued statement tap is answered instead of waiting
            // forever.
            onCopyrightReady();
        }

        @Override
        public void accept(Object o) {
            onError((Throwable) o);
        }
    }

    class WebsiteUrlConsumer implements Consumer {
        private WebsiteUrlConsumer() {}

        public void onResult(String downloadAddress) {
            // Disposed and cleared first so openPetalMaps stops queueing once the fetch has
            // completed, whatever its result.
            cancelWebsiteRequest();
            websiteRequesting = false;
            if (TextUtils.isEmpty(downloadAddress)) {
                LogM.e(TAG, "get Petalmaps website address failed: downloadAddress = null");
                if (websitePending) {
                    LogM.e(TAG, "show Petalmaps website page failed");
                    websitePending = false;
                }
                return;
            }
            // The fetched address is used as a base, and this fixed path is appended to form the
            // page URL.
            petalMapsUrl = downloadAddress + "en/mobileservices/petalmaps/";
            // Only a tap that arrived during the fetch opens the website here; otherwise the URL
            // is just kept for later.
            if (websitePending) {
                websitePending = false;
                openWebsite();
            }
        }

        @Override
        public void accept(Object o) {
            onResult((String) o);
        }
    }

    class WebsiteErrorConsumer implements Consumer {
        private WebsiteErrorConsumer() {}

        public void onError(Throwable e) {
            // On failure the queued open is dropped and only logged, since no URL is available.
            cancelWebsiteRequest();
            LogM.e(TAG, "get Petalmaps website address failed: " + e.getMessage(), true);
            websiteRequesting = false;
            if (websitePending) {
                LogM.e(TAG, "show Petalmaps website page failed");
                websitePending = false;
            }
        }

        @Override
        public void accept(Object o) {
            onError((Throwable) o);
        }
    }
}
