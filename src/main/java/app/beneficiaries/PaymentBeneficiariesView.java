/*
 * Specialises BeneficiariesView for contacts: swiping is enabled, one 60dp button is revealed and
 * the edit action is hidden. Its adapter makes every row a PaymentBeneficiaryCell, which adds
 * voice and video call buttons at the end edge. Tapping one of them looks up the contact by the
 * row's id and dispatches a call event through NotificationHub. The row layout reserves room for
 * both buttons so the text stays clear of them.
 */
package app.beneficiaries;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.cells.RecipientCell;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;

import app.config.ThemeHelper;
import app.events2.NotificationHub;

public class PaymentBeneficiariesView extends BeneficiariesView {

    /**
     * Runs after the base setup, so these values overwrite the base defaults. A factor of 1 means
     * a full swipe reveals 60dp, and selectable true makes every bind hide the edit action.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        swipeWidthFactor = 1;
        swipeEnabled = true;
        selectable = true;
        adapter = new PaymentBeneficiariesAdapter();
        recyclerView.setAdapter(adapter);
        BeneficiariesView.BeneficiarySwipeCallback swipeCallback = new BeneficiarySwipeCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

    }

    protected class PaymentBeneficiariesAdapter extends BeneficiariesAdapter {
        @NonNull
        @Override
        public BeneficiariesAdapter.BeneficiaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
            // Ignores the view type, so every row, including bill-provider rows, is a
            // PaymentBeneficiaryCell.
            return new PaymentBeneficiariesAdapter.BeneficiaryViewHolder(new PaymentBeneficiaryCell(getContext()));
        }
        @Override
        public int getItemCount() {
            if (items == null)
                return 0;

            return items.length();
        }
    }

    protected class PaymentBeneficiaryCell extends RecipientCell {

        private IconButton videoCallButton;
        private IconButton voiceCallButton;
        public PaymentBeneficiaryCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            // Recolours the delete button behind the row, and shows the person chat icon until
            // data supplies something else.
            deleteButton.setBackgroundColor(getColor("gochat_blue"));
            int defaultDrawable = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
            iconHolder.setImageResource(defaultDrawable);

            voiceCallButton = new IconButton(context);
            voiceCallButton.setIconResource(ThemeHelper.getThemedIcon("voice_call"), 0);
            voiceCallButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView btn) {
                    // Taps before any data is bound do nothing. The contact is looked up by the
                    // row's id field.
                    if (data == null) {
                        return;
                    }
                    String recipientId = data.optString("id");
                    NotificationHub.dispatch("OUTGOING_AUDIO_CALL", ChatContactManager.getInstance().getContactById(recipientId));

                }
            });

            videoCallButton = new IconButton(context);
            videoCallButton.setIconResource(ThemeHelper.getThemedIcon("video_call"), 0);
            videoCallButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView btn) {
                    if (data == null) {
                        return;
                    }
                    String recipientId = data.optString("id");
                    NotificationHub.dispatch("VIDEO_CALL", ChatContactManager.getInstance().getContactById(recipientId));
                    // Only the video path logs an event through the app instance.
                    App.instance.logMissedCallEvent("Start_Video_Call");

                }
            });


            applyFont(firstText, 0,16,getColor("settings_title"));
            applyFont(secondText, 0,12,getColor("about_color"));
            // Buttons are laid out and then added to the cell's container, so they slide with it
            // when the row is swiped.
            layoutActionButtons();
            container.addView(voiceCallButton);
            container.addView(videoCallButton);
        }

        /**
         * Places both 40dp buttons at the vertical centre of the end edge: video with a 22dp end
         * margin, and voice 40dp further in, at 62dp. The text container's end margin is 2 × 40 +
         * 22 = 102dp, which keeps text clear of both. textContainer must already have FrameLayout
         * params.
         */
        protected void layoutActionButtons() {
            int w = dpToPx(40);
            int margin = dpToPx(22);
            int size = dpToPx(24);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, w);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            params.setMarginEnd(margin);
            videoCallButton.setLayoutParams(params);
            videoCallButton.layoutIconFlipped(size, margin, Gravity.CENTER,  false);

             params = new FrameLayout.LayoutParams(w, w);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            params.setMarginEnd(margin + w);
            voiceCallButton.setLayoutParams(params);
            voiceCallButton.layoutIconFlipped(margin, margin, Gravity.CENTER, false);

            params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMarginEnd(w * 2 + margin);
            textContainer.setLayoutParams(params);

        }
    }

    public PaymentBeneficiariesView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
    }
}
