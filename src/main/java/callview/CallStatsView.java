/*
 * Shows live call statistics as a scrollable list of three-column rows: a label, then an audio
 * value and a video value. initContext builds the rows and layoutRows gives each a fixed height
 * and spacing. updateStats is called with a map keyed first by stats type and then by media kind;
 * it derives loss percentages and fills each row, and it also shows or collapses the
 * loss-per-interval row depending on the switching policy from Core. setUsedTurn fills the TURN
 * row from Core.
 */
package callview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.call.ConnectionStats;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.core.BaseView;

import java.text.DecimalFormat;
import java.util.HashMap;

public class CallStatsView extends BaseView {

    protected NestedScrollView scrollView;
    protected LinearLayout container;
    /**
     * Header row whose value and extra columns read "Audio" and "Video", so every row below puts
     * audio in its value column and video in its extra column.
     */
    protected StatsRowView audioRow;
    /**
     * Filled only by setUsedTurn; layoutRows sets its layout only once it has a parent and is
     * visible.
     */
    protected StatsRowView turnRow;
    protected StatsRowView lossPerSecondRow;
    protected StatsRowView packetLossRow;
    protected StatsRowView bitrateRow;
    protected StatsRowView resolutionRow;
    protected StatsRowView fpsRow;

    public CallStatsView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context ctx) {
        // Rows are added to the container in display order; layoutRows runs last because it sets
        // layout params on every row field.
        super.initContext(ctx);

        scrollView = new NestedScrollView(ctx);
        addView(scrollView);

        this.container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);

        audioRow = new StatsRowView(ctx);
        audioRow.setRowValues("", "Audio", "Video");
        container.addView(audioRow);

        // created but not added to the layout
        turnRow = new StatsRowView(ctx);

        packetLossRow = new StatsRowView(ctx);
        packetLossRow.setRowValues("% PacketLost", "", "");
        container.addView(packetLossRow);

        lossPerSecondRow = new StatsRowView(ctx);
        lossPerSecondRow.setRowValues("% PL/Xs", "", "");
        container.addView(lossPerSecondRow);

        bitrateRow = new StatsRowView(ctx);
        bitrateRow.setRowValues("Bitrate", "", "");
        container.addView(bitrateRow);

        resolutionRow = new StatsRowView(ctx);
        resolutionRow.setRowValues("Frame W x H", "", "");
        container.addView(resolutionRow);

        fpsRow = new StatsRowView(ctx);
        fpsRow.setRowValues("Frame Per Second", "", "");
        container.addView(fpsRow);

        layoutRows();
    }

    /**
     * A row of three text columns inside a horizontal LinearLayout. setValues shows two columns
     * and setRowValues fills all three.
     */
    public class StatsRowView extends BaseView {

        protected LinearLayout rowContainer;
        protected TextView labelView;
        protected TextView valueView;
        protected TextView extraView;

        public StatsRowView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(final Context ctx) {
            super.initContext(ctx);

            rowContainer = new LinearLayout(ctx);
            addView(rowContainer);

            labelView = new TextView(ctx);
            applyFont(labelView, 5, 16, -1);
            rowContainer.addView(labelView);

            valueView = new TextView(ctx);
            applyFont(valueView, 2, 16, -1);
            rowContainer.addView(valueView);

            extraView = new TextView(ctx);
            applyFont(extraView, 2, 16, -1);
            rowContainer.addView(extraView);

            layoutRow();
        }

        /**
         * Widths are split by weight: label 2, value 2 and extra 0 when the extra column is
         * hidden, or label 2, value 1 and extra 1 when it is shown. On a 300px row with extra
         * visible, the split is 150/75/75.
         */
        protected void layoutRow() {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rowContainer.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            llLayoutParams.weight = 2;
            llLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            // The 16dp start margin comes out of the label's weighted share, keeping labels off
            // the screen edge.
            llLayoutParams.setMarginStart(dpToPx(16));
            labelView.setLayoutParams(llLayoutParams);
            labelView.setGravity(Gravity.CENTER_VERTICAL);

            llLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            if (extraView.getVisibility() != VISIBLE) {
                llLayoutParams.weight = 2;
            } else {
                llLayoutParams.weight = 1;
            }
            llLayoutParams.gravity = Gravity.CENTER;
            valueView.setLayoutParams(llLayoutParams);
            valueView.setGravity(Gravity.CENTER_VERTICAL);

            llLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            if (extraView.getVisibility() == VISIBLE) {
                llLayoutParams.weight = 1;
            } else {
                llLayoutParams.weight = 0;
            }
            llLayoutParams.gravity = Gravity.CENTER;
            extraView.setLayoutParams(llLayoutParams);
            extraView.setGravity(Gravity.CENTER_VERTICAL);
        }

        /**
         * Hides the extra column and re-lays the row so the value takes the freed width.
         */
        public void setValues(String label, String value) {
            labelView.setText(label);
            valueView.setText(value);

            extraView.setVisibility(GONE);

            layoutRow();
        }

        /**
         * Changes no visibility and does not re-lay the row, so it suits frequent stat updates.
         */
        public void setRowValues(String label, String value, String value2) {
            labelView.setText(label);
            valueView.setText(value);
            extraView.setText(value2);
        }
    }

    /**
     * Every row except turnRow is 35dp tall with a 10dp top margin; turnRow gets wrap-content
     * height.
     */
    protected void layoutRows() {
        int smallVPadding = dpToPx(10);
        int gap = dpToPx(35);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gap);
        llLayoutParams.topMargin = smallVPadding;
        audioRow.setLayoutParams(llLayoutParams);

        llLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if(turnRow.getParent()!=null && turnRow.getVisibility() == View.VISIBLE){
            llLayoutParams.topMargin = smallVPadding;
            turnRow.setLayoutParams(llLayoutParams);
        }

        llLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gap);
        llLayoutParams.topMargin = smallVPadding;
        packetLossRow.setLayoutParams(llLayoutParams);

        llLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gap);
        llLayoutParams.topMargin = smallVPadding;
        lossPerSecondRow.setLayoutParams(llLayoutParams);

        llLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gap);
        llLayoutParams.topMargin = smallVPadding;
        bitrateRow.setLayoutParams(llLayoutParams);

        llLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gap);
        llLayoutParams.topMargin = smallVPadding;
        resolutionRow.setLayoutParams(llLayoutParams);

        llLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gap);
        llLayoutParams.topMargin = smallVPadding;
        fpsRow.setLayoutParams(llLayoutParams);
    }

    public void updateStats(HashMap<String, HashMap<String, ConnectionStats>> stats) {
        long receivedVideoLost = 0;
        long receivedAudioLost = 0;

        // "remote-inbound-rtp" entries carry packetsLost as reported back for each media kind;
        // missing entries leave the lost counts at zero.
        HashMap<String, ConnectionStats> receivedMap = stats.get("remote-inbound-rtp");

        if (receivedMap != null) {
            ConnectionStats receivedAudio = receivedMap.get("audio");
            if (receivedAudio != null) {
                receivedAudioLost = receivedAudio.packetsLost;
            }

            ConnectionStats receivedVideo = receivedMap.get("video");
            if (receivedVideo != null) {
                receivedVideoLost = receivedVideo.packetsLost;
            }
        }

        long sentAudioPackets = 0;
        String audioBw = "";
        String videoBw = "";
        long sentVideoPackets = 0;
        String frameSize = "";
        String frameRate = "";
        float updatePackageLossPerSecond = 0.0f;
        // "outbound-rtp" entries supply packets sent, bitrate text and frame details; video alone
        // also supplies the loss percentage for the interval row.
        HashMap<String, ConnectionStats> sentMap = stats.get("outbound-rtp");
        if (sentMap != null) {
            ConnectionStats outboundAudio = sentMap.get("audio");
            if (outboundAudio != null) {
                sentAudioPackets = outboundAudio.packetsSent;
                audioBw = outboundAudio.bitrateText;
            }

            ConnectionStats outboundVideo = sentMap.get("video");
            if (outboundVideo != null) {
                sentVideoPackets = outboundVideo.packetsSent;
                videoBw = outboundVideo.bitrateText;
                frameSize = outboundVideo.frameWidth + " x " + outboundVideo.frameHeight;
                frameRate = outboundVideo.framesPerSecond + "";
                updatePackageLossPerSecond = outboundVideo.packetLossPercentage;
            }
        }

        // At most four decimal places and no trailing zeros: 0.5f gives "0.5" and 0f gives "0".
        DecimalFormat df = new DecimalFormat("#.####");

        // Loss is lost packets as a percent of sent packets: 3 lost of 600 sent gives 0.5%. The
        // zero check keeps a stream with nothing sent at 0 instead of dividing by zero.
        float videoLoss = sentVideoPackets > 0 ? (receivedVideoLost * 100.0f) / sentVideoPackets : 0;
        float audioLoss = sentAudioPackets > 0 ? (receivedAudioLost * 100.0f) / sentAudioPackets : 0;
        Core core = Core.INSTANCE;
        // For any policy other than 5, the row is hidden and its height and top margin are zeroed
        // so it leaves no gap in the list.
        if (core.getProfilesSwitchingPolicy() != 5) {
            lossPerSecondRow.hide();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lossPerSecondRow.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.height = 0;
            lossPerSecondRow.setLayoutParams(layoutParams);
        } else {
            // Spacing is restored only when moving from hidden to shown, so repeated updates do
            // not rewrite the layout.
            if (lossPerSecondRow.isHidden()) {
                lossPerSecondRow.show();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lossPerSecondRow.getLayoutParams();
                int smallVPadding = dpToPx(10);
                int gap = dpToPx(35);
                layoutParams.topMargin = smallVPadding;
                layoutParams.height = gap;
                lossPerSecondRow.setLayoutParams(layoutParams);
            }
        }
        audioRow.setRowValues("", "Audio", "Video");
        // The X in the label becomes the switching delay from Core, so a delay of 10 gives "%
        // PL/10s".
        lossPerSecondRow.setRowValues("% PL/Xs".replace("X", "" + core.getDefaultProfileSwitchingDelay()), "NA", df.format(updatePackageLossPerSecond) + "%");
        packetLossRow.setRowValues("% PacketLoss", df.format(audioLoss) + "%", df.format(videoLoss) + "%");
        bitrateRow.setRowValues("Bitrate", audioBw, videoBw);
        resolutionRow.setRowValues("Frame W x H", "NA", frameSize);
        fpsRow.setRowValues("Frames/Second", "NA", frameRate);
    }

    /**
     * Shows the TURN URL from Core with the extra column hidden.
     */
    public void setUsedTurn(String turnUrl) {
        String currentTurn = Core.INSTANCE.getCurrentTurnUrl();
        turnRow.setValues("Turn", currentTurn);
    }

}
