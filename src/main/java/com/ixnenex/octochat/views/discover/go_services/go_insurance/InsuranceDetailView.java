/*
 * Fills a GoChatChallengeCard-based sheet with insurance details from a JSON object: header, close
 * button text, banner image, title, subtitle, a footer with a clickable highlighted part, a start
 * button and a list of feature rows. initContext restyles inherited text views and appends a
 * RecyclerView to the inherited contentLayout. setData sets each piece whose key is present, calls
 * layoutViews to position the button, footer and content, then hands the "features" array to
 * FeatureAdapter. Taps on the highlighted footer text reach the inherited delegate as onComplete,
 * and taps on the start button reach it as onStart.
 */
package com.ixnenex.octochat.views.discover.go_services.go_insurance;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.discover.games.GoChatChallengeCard;
import com.ixnenex.octochat.views.discover.go_services.GoServiceLabelCell;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsuranceDetailView extends GoChatChallengeCard {
    protected RecyclerView featureList;
    protected FeatureAdapter featureAdapter;

    public InsuranceDetailView(@NonNull Context context) {
        super(context);
    }

    /**
     * Called at the end of initContext, once featureList exists.
     */
    private void setupAdapter() {
        featureAdapter = new FeatureAdapter();
        featureList.setAdapter(featureAdapter);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        applyFontWithSPSizeUnit(subtitleText, 0, 15, getColor("navigation_title"));
        setLineHeight(subtitleText, 20);
        applyFontWithSPSizeUnit(footerText, 0, 13, getColor("about_color"));

        featureList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        featureList.setLayoutManager(layoutManager);
        // The list is appended after whatever the superclass put into contentLayout, so features
        // appear below the inherited content.
        contentLayout.addView(featureList);
        setupAdapter();
    }

    @Override
    public int getViewHeight() {
        int viewHeight = getScreenHeight()-dpToPx(20);

        if(isTablet()) {
            if(isLandscape()) {
                viewHeight = getScreenWidth()-dpToPx(20);
            }
        }
        return viewHeight;
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
        int p = dpToPx(16);
        int sp = dpToPx(24); //start padding
        int sb = dpToPx(60);
        int buttonHeight = dpToPx(50);
        FrameLayout.LayoutParams startButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        startButtonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        startButtonParams.setMargins(sp, 2*p, sp, p);
        startButton.setLayoutParams(startButtonParams);

        int bottomMargin = buttonHeight + p*3;
        // Measured with unspecified constraints so getMeasuredHeight has a value before layout;
        // that height feeds the content margin below.
        footerText.measure(0, 0);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        footerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        footerParams.setMargins(p, sb, p, bottomMargin);
        footerText.setLayoutParams(footerParams);

        bottomMargin += (footerText.getMeasuredHeight()+sb);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.bottomMargin = bottomMargin;
        contentLayout.setLayoutParams(containerParams);
    }

    protected void applyFeatureLayout() {
        int margin = dpToPx(16);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listParams.setMargins(margin, margin, margin, 0);
        featureList.setLayoutParams(listParams);
    }

    @Override
    public void setData(JSONObject data) {
        if (data.has("header")) {
            headerText.setText(data.optString("header"));
        }

        // Load close button text
        if (data.has("close_button")) {
            closeButton.setText(data.optString("close_button"));
        }

        //Load image banner
        if (data.has("banner")) {
            // The banner value is appended to the discover base URL; when the banner key is
            // absent, a themed local image is shown instead.
            String imageUrl = Core.INSTANCE.getDiscoverUrl() + data.optString("banner");
            ImageLoader.loadWithEmptySignature(imageUrl, bannerImage);
        } else {
            bannerImage.setImageResource(ThemeHelper.getThemedIcon("go_insurance_banner"));
        }

        // Set title
        if (data.has("title")) {
            titleText.setText(data.optString("title"));
        }

        // Set description
        if (data.has("subtitle")) {
            // subtitle takes precedence; description is used only when subtitle is absent.
            subtitleText.setText(data.optString("subtitle"));
        } else if(data.has("description")) {
            subtitleText.setText(data.optString("description"));
        }

        //Set Footer HighLighted text too as Clickable
        if(data.has("footer") && data.has("highlighted")) {
            String footer = data.optString("footer");
            String highlighted = data.optString("highlighted");
            footerText.setText(footer);
            setClickableHighLightedText(footerText, highlighted, getColor("gochat_orange"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the highlighted text does nothing when no delegate is set.
                    if(delegate != null)
                        delegate.onComplete();
                }
            });
        }

        // Set button text
        if (data.has("button")) {
            startButton.setText(data.optString("button"));
            startButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(BaseView view) {
                    delegate.onStart();
                }
            });
        }

        // For the health service the title and subtitle are hidden, and this happens before
        // layoutViews so the layout pass already sees them gone.
        if (data.has("id") && data.optString("id").equals("health")) {
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
        }
        // Runs after the footer text is set, because layoutViews measures the footer to size the
        // content margin.
        layoutViews();

        if ( data.has("features")) {
            JSONArray items = data.optJSONArray("features");
            featureAdapter.items = items;
            featureAdapter.notifyDataSetChanged();
            // List margins are applied only when features are supplied.
            applyFeatureLayout();
        }
    }

    /**
     * Binds each feature object to a GoServiceLabelCell; while items is null it reports zero rows.
     */
    private class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder> {
        public JSONArray items = null;

        @Override
        public void onBindViewHolder(FeatureViewHolder holder, int position) {
            JSONObject item = items.optJSONObject(position);
            // Writes the row index into the feature object itself before binding, so the cell can
            // read its position from its data; this changes the source array.
            JsonUtils.putInt(item, "position", position);
            holder.itemView.setData(item);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length();
        }

        @NonNull
        @Override
        public FeatureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Cells are created with this view's context rather than the parent's.
            GoServiceLabelCell itemView = new GoServiceLabelCell(getContext());
            return new FeatureViewHolder(itemView);
        }

        public class FeatureViewHolder extends RecyclerView.ViewHolder {
            public BaseView itemView;

            public FeatureViewHolder(View view) {
                super(view);
                this.itemView = (GoServiceLabelCell)view;
            }
        }
    }

}
