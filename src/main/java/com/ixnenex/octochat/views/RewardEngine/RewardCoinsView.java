/*
 * Section that shows the coin balance above daily-limit progress, in one vertical column that
 * replaces the base section's children. When the service finishes, applyCoinsData runs on the main
 * thread and reads the first service item. It passes the item's coins object to the balance view
 * and turns dailyLimit into a used-out-of-max progress value. The inherited layoutViews is
 * emptied, and layoutViews2 places the column and overlaps the progress view upward.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.loader.DataLoader;

import com.ixnenex.octochat.views.discover.DiscoverSectionView;

import org.json.JSONObject;

public class RewardCoinsView extends DiscoverSectionView {

    RewardBalanceView coinsView;
    RewardProgressView limitView;
    public LinearLayout content;
    protected int balanceValue = 0;


    public RewardCoinsView(@NonNull Context context) {
        super(context);
    }

    public int getBalanceValue() {
        return balanceValue;
    }

    public void setBalanceValue(int balanceValue) {
        this.balanceValue = balanceValue;
    }

    @Override
    public void serviceDidFinishLoading(){
        RewardCoinsView view = this;
        postToMainThread(() -> view.applyCoinsData());
    }

    private void applyCoinsData(){

        if(data != null && data.has("service")) {
            Object json = data.opt("service");
            if (json instanceof DataLoader) {
                DataLoader srv = (DataLoader) json;
                // Only the first item is read. Without one nothing is applied.
                JSONObject item = srv.data.optJSONObject(0);
                if(item == null)
                    return;

                JSONObject coinData = item.optJSONObject("coins");
                if(coinData != null){
                    coinsView.setData(coinData);
                }

                JSONObject limitData = item.optJSONObject("dailyLimit");
                if(limitData != null){

                    // Numbers and numeric strings are read, a decimal cut to its whole part; a
                    // missing or non-numeric value gives 0.
                    int max = limitData.optInt("max");
                    int remaining = limitData.optInt("remaining");

                    // Progress counts what has been used: max 100 with 40 remaining gives 60 of
                    // 100. With no dailyLimit numbers at all, this gives 0 of 0.
                    int currentValue = max - remaining;

                    limitView.setProgressValues(currentValue, max, 1000);

                }

            }
        }
    }

    /**
     * Only the id "dailyLimit", in any letter case, starts observing. A null id throws here.
     */
    protected void refreshLimit(String id){
        if(id.equalsIgnoreCase("dailyLimit")) {
            limitView.observeDailyLimit();
        }
    }

    private void layoutViews2(){
        int margin = dpToPx(16);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, dpToPx(18), margin, 0);
        content.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative top margin pulls the progress view 48dp up, over the bottom of the balance
        // view.
        params.setMargins(0, -dpToPx(48), 0, 0);
        limitView.setLayoutParams(params);

    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Removes every child the base section created, so only the column built below is shown.
        removeAllViews();

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);

        coinsView = new RewardBalanceView(context);
        coinsView.reset();
        content.addView(coinsView);

        limitView = new RewardProgressView(context);
        content.addView(limitView);

        layoutViews2();
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Left empty. layoutViews2, called from initContext, sets the layout for this view's own
     * children.
     */
    @Override
    public void layoutViews(){
    }

    @Override
    public void setData(JSONObject data){
        super.setData(data);
    }
}
