/*
 * Shows one discover service: a list that opens with an image card followed by the item's
 * features, a terms text, a redirect notice naming the provider, and a Get Started button. setData
 * builds the list and texts from the item JSON. viewWillAppear decides whether a tap records the
 * item id in a stored feature list. A tap either reports that no network is available or opens the
 * service link in a GoServicesWebView. For one provider id, access data is fetched first and
 * LoginResponseRunnable pushes the web view later; for all others the view is pushed at once.
 */
package com.ixnenex.octochat.views.discover.go_services;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.util.PrefsStore;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.TermsPrivacyView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDetailView extends NavBarMenuView {

    private ServiceListAdapter adapter;
    private RecyclerView servicesList;
    /**
     * Set to an empty array in initContext; the rows the list shows come from the adapter's own
     * data array.
     */
    private JSONArray items;

    protected LinearLayout textContainer;
    protected TextView termsText, redirectText;
    protected PrimaryButton getStartedButton;
    protected String discoverAction;

    /**
     * Set in viewWillAppear; when true, handleGetStarted appends the item id to the FEATURES_IDS
     * preference before opening the service.
     */
    protected boolean trackFeature = false;
    /**
     * Navigation bar title, filled by setData from the localized name.
     */
    protected String providerName = "";

    public ServiceDetailView(Context context) {
        super(context);
    }

    /**
     * Picks the link in this order: the staging link when Core.mIsStaging is set and that link is
     * non-empty, then the language link ("ar" in right-to-left layouts, else "en"), then the
     * item's url, else an empty string. For example, with links {"en": "x"} and url "y", a
     * right-to-left layout skips "en" and returns "y".
     */
    private String getLink() {
        JSONObject links = data.optJSONObject("links");
        if (links != null) {
            if (Core.mIsStaging && !links.optString("staging").isEmpty()) {
                return links.optString("staging");
            }
            String key = isRtlLayout() ? "ar" : "en";
            if (!links.optString(key).isEmpty()) {
                return links.optString(key);
            }
        }
        String url = data.optString("url");
        if (!url.isEmpty()) return url;
        return "";
    }

    /**
     * While offline, shows a message popup whose button handlers are empty, and the service is not
     * opened.
     */
    private void handleGetStarted() {
        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            ChatActionController.getInstance().showPopupWithButtons(ThemeHelper.getString("no_connection_found_services") ,localize("okay").toUpperCase(), null, new PopupFactory.PopupListener2() {
                @Override
                public void onPositiveClick(PopupFactory.PopupItem popupItem) {
                }

                @Override
                public void onNegativeClick(PopupFactory.PopupItem popupItem) {
                }
            });
        } else {
            // The stored value is a JSON object {"featuresArray": [ids]}. Each tap appends the id
            // again, so repeated taps leave duplicates, which hasFeature tolerates because it only
            // looks for a match.
            if (trackFeature) {
                // track features
                String mappedFeaturesStr = PrefsStore.getString("FEATURES_IDS");
                // When a stored string exists but does not parse, or has no featuresArray, nothing
                // is recorded; only a missing string starts a new object.
                if (mappedFeaturesStr != null) {
                    JSONObject mapObj = JsonUtils.parseJsonObject(mappedFeaturesStr);
                    if (mapObj != null) {
                        JSONArray featuresArr = mapObj.optJSONArray("featuresArray");
                        if (data != null && featuresArr != null) {
                            featuresArr.put(data.optString("id"));
                            PrefsStore.putString("FEATURES_IDS", mapObj.toString());
                        }
                    }
                } else {
                    JSONObject mapObj = new JSONObject();
                    JSONArray featuresArr = new JSONArray();
                    featuresArr.put(data.optString("id"));
                    JsonUtils.putObject(mapObj, "featuresArray", featuresArr);
                    PrefsStore.putString("FEATURES_IDS", mapObj.toString());
                }
            }
            // Runs whether or not an id was recorded.
            openService();
        }
    }

    /**
     * Places the three children from the bottom up. The button sits 16dp up. The text block sits
     * 50 + 3×16 = 98dp up with a height of 102dp, so its top is at 200dp. The list runs from 56 +
     * 16 = 72dp below the top down to 102 + 48 + 50 + 16 = 216dp above the bottom, which leaves a
     * 16dp gap above the text block.
     */
    private void updateLayout() {
        int horizontalMargin = dpToPx(16);
        int textViewHorizontalMargin = dpToPx(24);
        int topMargin = dpToPx(56);
        int buttonHeight = dpToPx(50);
        int textHeight = dpToPx(102);
        int verticalSpacing = dpToPx(16);
        FrameLayout.LayoutParams linearLayoutLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, textHeight);
        linearLayoutLP.gravity = Gravity.BOTTOM;
        linearLayoutLP.bottomMargin = buttonHeight + (3 * verticalSpacing);
        linearLayoutLP.setMarginStart(horizontalMargin);
        linearLayoutLP.setMarginEnd(horizontalMargin);
        textContainer.setLayoutParams(linearLayoutLP);

        LinearLayout.LayoutParams redirectTextLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        redirectTextLP.topMargin = verticalSpacing;
        redirectText.setLayoutParams(redirectTextLP);

        FrameLayout.LayoutParams listLayoutLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listLayoutLP.setMarginStart(horizontalMargin);
        listLayoutLP.setMarginEnd(horizontalMargin);
        listLayoutLP.topMargin = topMargin + horizontalMargin;
        listLayoutLP.bottomMargin = textHeight + (3 * verticalSpacing) + buttonHeight + verticalSpacing;
        servicesList.setLayoutParams(listLayoutLP);

        FrameLayout.LayoutParams getStartedButtonLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);
        getStartedButtonLP.gravity = Gravity.BOTTOM;
        getStartedButtonLP.bottomMargin = verticalSpacing;
        // The button uses a wider 24dp side margin, while the list and text block use 16dp.
        getStartedButtonLP.setMarginStart(textViewHorizontalMargin);
        getStartedButtonLP.setMarginEnd(textViewHorizontalMargin);
        getStartedButton.setLayoutParams(getStartedButtonLP);
    }

    /**
     * Does nothing without data. It logs a GetStarted discover event with discoverAction and the
     * item id before choosing a path. Both paths end by pushing a web view whose data is {"link":
     * link}, after setNavigationFlag(false).
     */
    private void openService() {
        if (data != null) {
            GoServicesWebView webView = new GoServicesWebView(context);
            final String link = getLink();
            String servicesId = data.optString("provider_id");
            final String serviceID = data.optString("id");
            EventTracker.trackDiscover(discoverAction,"Services", serviceID,"GetStarted");
            final JSONObject object = new JSONObject();
            // For this provider id, compared ignoring case, the loader is shown and an access
            // fetch runs. LoginResponseListener carries the link, the still-empty object and the
            // web view, so the cookies and the push happen when the response arrives.
            if (servicesId.equalsIgnoreCase("justlife")) {
                LoaderPopupView.getInstance().showOnMainThread(null);
                ServiceManager.getInstance().fileManager.fetchJustLifeAccess(new LoginResponseListener(this, link, object, webView));
            } else {
                JsonUtils.putString(object, "link", link);
                webView.setData(object);
                // onNavBarClick sets the flag back to true when it receives id 9.
                setNavigationFlag(false);
                ChatActionController.getInstance().pushView(webView, true);
            }
        }
    }

    /**
     * refreshAdapter also calls this, so a fresh adapter replaces the old one on the list.
     */
    private void createAdapter() {
        adapter = new ServiceListAdapter();
        servicesList.setAdapter(adapter);
    }

    /**
     * Children are added in order: the list, then the text block, then the button. updateLayout
     * runs last because it sets layout params on all three and would throw if any were still null.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        servicesList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        servicesList.setLayoutManager(layoutManager);
        createAdapter();
        addView(servicesList);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        addView(textContainer);

        termsText = new TextView(context);
        termsText.setText(localize("services_terms_conditions"));
        termsText.setSingleLine(false);
        applyFont(termsText, 6, 13, getColor("about_color"));
        // The tap handler opens a TermsPrivacyView whose mid title comes from
        // terms_and_conditions_cap.
        setClickableHighLightedText(termsText, localize("services_terms_conditions_highlighted_text"), getColor("gochat_orange"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TermsPrivacyView v = new TermsPrivacyView(context);
                v.setMidTitleMode(localize("terms_and_conditions_cap"));
                setNavigationViewItemState(v, true);
            }
        });
        textContainer.addView(termsText);

        // Its text is set in setData, once the provider name is known.
        redirectText = new TextView(context);
        applyFont(redirectText, 6, 13, getColor("about_color"));
        redirectText.setSingleLine(false);
        textContainer.addView(redirectText);

        getStartedButton = new PrimaryButton(context);
        getStartedButton.setText(localize("get_started"));
        getStartedButton.getLabel().setLetterSpacing(0.01f);
        getStartedButton.setOnTapListener(this::onGetStartedTap);
        applyFont(getStartedButton.getLabel(), 1, 16, getColor("white"));
        addView(getStartedButton);

        items = new JSONArray();

        updateLayout();
    }

    /**
     * Reads the FEATURES_IDS object that handleGetStarted writes and reports whether featuresArray
     * holds featureId, ignoring case. A missing, unparsable or array-less value gives false.
     */
    public boolean hasFeature(String featureId) {
        String mappedFeaturesStr = PrefsStore.getString("FEATURES_IDS");
        if (mappedFeaturesStr != null) {
            JSONObject mapObj = JsonUtils.parseJsonObject(mappedFeaturesStr);
            if (mapObj != null) {
                JSONArray featuresArr = mapObj.optJSONArray("featuresArray");
                if (featuresArr != null) {
                    for (int i = 0; i < featuresArr.length(); i++) {
                        String feature = featuresArr.optString(i);
                        if (feature.equalsIgnoreCase(featureId)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when permissions_needed contains the exact, case-sensitive string mobileNumber; a
     * missing array gives false. dataObject must not be null.
     */
    public boolean needsMobileNumber(JSONObject dataObject) {
        JSONArray array = dataObject.optJSONArray("permissions_needed");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String feature = array.optString(i);
                if (feature.equals("mobileNumber")) return true;
            }
        }
        return false;
    }

    @Override
    public void onNavBarClick(int id, JSONObject object) {
        super.onNavBarClick(id, object);
        // Id 9 restores the flag that openService clears before pushing the web view.
        if (id == 9) setNavigationFlag(true);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        refreshAdapter();
    }

    /**
     * Keeps the current data array but installs a new adapter, so after a theme change every row
     * is created again rather than only rebound. Returns early when no data has been set yet.
     */
    protected void refreshAdapter() {
        if (adapter == null || adapter.data == null) return;
        JSONArray array = adapter.data;

        createAdapter();
        adapter.data = array;
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the list as one card entry followed by the item's features. The card image is
     * images[key] (key "ar" in right-to-left layouts, else "en"), then images.en when the key is
     * "ar", then the item's image. It is stored as {localImage, size}, and the localImage key is
     * what makes the adapter treat it as a card.
     */
    @Override
    public void setData(JSONObject d) {
        super.setData(d);
        if (d != null) {
            String key = isRtlLayout() ? "ar" : "en";
            JSONArray additionalImagesArray = d.optJSONArray("features");

            JSONObject images = d.optJSONObject("images");
            String localImage = "";
            JSONObject sizeObject = null;
            if (images != null) {
                localImage = images.optString(key);
                if (localImage.isEmpty() && key.equals("ar")) localImage = images.optString("en");
                sizeObject = images.optJSONObject("size");
            }
            if (localImage.isEmpty()) localImage = d.optString("image");

            JSONObject localImageObject = new JSONObject();
            JsonUtils.putString(localImageObject, "localImage", localImage);
            JsonUtils.putJsonObject(localImageObject, "size", sizeObject);

            if (additionalImagesArray == null) additionalImagesArray = new JSONArray();

            // insertAt returns the array used from here on, with the card at index 0: features
            // [f1, f2] become [card, f1, f2], and a missing or empty features array becomes
            // [card].
            if (additionalImagesArray.length() > 0) {
                additionalImagesArray = JsonUtils.insertAt(additionalImagesArray, localImageObject, 0);
            } else {
                JsonUtils.appendObject(additionalImagesArray, localImageObject);
            }

            adapter.data = additionalImagesArray;
            adapter.notifyDataSetChanged();

            // Without a name object, the title keeps its previous value.
            JSONObject nameObj = d.optJSONObject("name");
            if (nameObj != null) {
                providerName = nameObj.optString(key);
                if (providerName.isEmpty() && key.equals("ar")) providerName = nameObj.optString("en");
            }

            // The provider label uses "ar" only in right-to-left layouts and otherwise falls back
            // to "en". It replaces $link in the redirect notice and stays empty when there is no
            // provider object.
            String providerNameTxt = "";
            JSONObject providerObj = d.optJSONObject("provider");
            if (providerObj != null) {
                if (key.equals("ar")) providerNameTxt = providerObj.optString(key);
                if (providerNameTxt.isEmpty()) providerNameTxt = providerObj.optString("en");
            }
            redirectText.setText(localize("you_will_be_redirected_link").replace("$link", providerNameTxt));
            // With no link from getLink, the button is disabled.
            if (!hasLink()) getStartedButton.setEnabledState(false);
            updateLayout();
        }
    }

    /**
     * trackFeature is false only when the item needs a mobile number, its id is not yet recorded,
     * and it has a link. Every other case, null data included, sets it true. The orientation is
     * locked here and released in viewWillDisappear.
     */
    @Override
    public void viewWillAppear(Boolean animate) {
        super.viewWillAppear(animate);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(providerName, true);

        if (data != null && needsMobileNumber(data) && !hasFeature(data.optString("id")) && hasLink()) {
            trackFeature = false;
        } else {
            trackFeature = true;
        }

        updateLayout();
        lockOrientation();
    }

    @Override
    public void viewWillDisappear(Boolean animate) {
        super.viewWillDisappear(animate);
        applyAutoRotation();
    }

    private boolean hasLink() {
        String link = getLink();
        if (link.isEmpty()) return false;
        return true;
    }

    private void onGetStartedTap(BaseView v) {
        handleGetStarted();
    }

    /**
     * Used as the action of the GetStarted event that openService logs.
     */
    public void setDiscoverAction(String action) {
        discoverAction = action;
    }

    /**
     * Entries that hold a localImage key become ServiceCardView rows; all others become
     * GoServiceLabelCell rows.
     */
    private class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder> {
        protected final int viewTypeCard = 0, viewTypeItem = 1;
        /**
         * Holds the type from the most recent getItemViewType call; ServiceViewHolder reads it to
         * decide which class to cast its view to.
         */
        private int viewType;
        public JSONArray data;

        @Override
        public void onBindViewHolder(ServiceViewHolder holder, int position) {
            // Writes the position into the row object itself before the cell receives it.
            JSONObject object = data.optJSONObject(position);
            JsonUtils.putInt(object, "position", position);
            holder.content.setData(object);
        }

        @NonNull
        @Override
        public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            if (type == viewTypeCard) {
                BaseView v = new ServiceCardView(getContext());
                return new ServiceViewHolder(v);
            } else {
                BaseView v = new GoServiceLabelCell(getContext());
                return new ServiceViewHolder(v);
            }
        }

        @Override
        public int getItemCount() {
            // With null data, as before setData, the list shows no rows.
            if (data == null) return 0;
            return data.length();
        }

        @Override
        public int getItemViewType(int position) {
            if (data.optJSONObject(position).has("localImage")) {
                viewType = viewTypeCard;
                return viewTypeCard;
            } else {
                viewType = viewTypeItem;
                return viewTypeItem;
            }
        }

        public class ServiceViewHolder extends RecyclerView.ViewHolder {
            public BaseView content;

            public ServiceViewHolder(View view) {
                super(view);
                if (viewType == viewTypeItem) {
                    content = (GoServiceLabelCell) view;
                } else {
                    content = (ServiceCardView) view;
                }
            }
        }
    }

    /**
     * An image card whose corners are rounded at 24dp and whose size follows the screen width.
     */
    public static class ServiceCardView extends IconView {

        public ServiceCardView(Context con) {
            super(con);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            // Clipping the icon to this outline is what rounds the image corners, and the outline
            // is rebuilt from the view's current width and height.
            icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), (float) dpToPx(24));
                }
            });
            icon.setClipToOutline(true);
            // At a 360dp screen width the card is 360 − 32 = 328dp wide, and 328 / 1.5769231 gives
            // 208dp, the same as the fallback height.
            setAspectRatio(1.5769231f);
        }

        private void setAspectRatio(float aspectRatio) {
            // The width matches the list's 16dp side margins, and the height is the width divided
            // by the ratio, so a ratio of 2 on a 328dp width gives 164dp. A ratio of zero or less
            // keeps the 208dp height.
            int parentWidth = getScreenWidth(isPortrait()) - (2 * dpToPx(16));
            int parentHeight = dpToPx(208);

            if (aspectRatio > 0) {
                parentHeight = (int) (parentWidth / aspectRatio);
            }

            FrameLayout.LayoutParams linearLayoutLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            linearLayoutLP.bottomMargin = dpToPx(16);
            setLayoutParams(linearLayoutLP);

            FrameLayout.LayoutParams featureIconLP = new FrameLayout.LayoutParams(parentWidth, parentHeight);
            icon.setLayoutParams(featureIconLP);
        }

        @Override
        public void setData(JSONObject object) {
            super.setData(object);
            if (object == null) return;
            // The image is loaded only when the resolved address is non-empty.
            String localImage = ServiceManager.getInstance().messageStore.buildIconUrl(object, "localImage");
            if (!localImage.isEmpty()) ImageLoader.loadCenterInside(localImage, icon);
            if (object.has("size")) {
                JSONObject sizeObject = object.optJSONObject("size");
                if (sizeObject != null) {
                    int width = sizeObject.optInt("width");
                    int height = sizeObject.optInt("height");
                    // Both sizes must be positive. Multiplying by 1f avoids integer division, so
                    // 600×400 gives a ratio of 1.5 rather than 1.
                    if (width > 0 && height > 0) setAspectRatio(width * 1f / height);
                }
            }
        }
    }
}
