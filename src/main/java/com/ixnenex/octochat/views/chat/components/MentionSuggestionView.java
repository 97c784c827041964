/*
 * Shows a panel of chat members to mention, narrows it as the user types, and reports the tapped
 * member. setChatID or setVCards fill allVCards, the full list. filterVCards puts a subset into
 * adapter.vcards, which is the list actually shown, and stores the query. When a row binds, it
 * bolds that query inside the member's name, and a tap passes the vcard and the same query to the
 * listener. The list height follows the item count, capped at four rows. slideIn and slideOut move
 * the panel by that height.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.image.ImageLoader;
import app.call2.MediaTransfer;
import app.contacts3.DatabaseHub;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.vip.VipBadgeView;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.StringHelper;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionSuggestionView extends BaseView {
    /**
     * Derived from fixed sizes rather than from measurement: 104dp minus 2×8dp gives 88dp, and
     * half of that (44dp) becomes the corner radius.
     */
    private int contentWidth;
    /**
     * Unfiltered member list that filterVCards searches. setChatID and setVCards replace it, and
     * getTagsVCards returns it.
     */
    private List<Vcard> allVCards;
    /**
     * Public and optional: the tap handler checks it for null before calling it.
     */
    public OnVCardSelectedListener listener;
    private RecyclerView recyclerView;
    private VCardAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Last value passed to filterVCards. Rows read it when they bind, to bold the match, and taps
     * forward it to the listener.
     */
    private String query;
    /**
     * A flag of its own, not the Android visibility. slideIn sets it at once, and slideOut,
     * setChatID, setVCards and initContext clear it.
     */
    private boolean visible;
    /**
     * Recycler height plus its 15dp top and bottom margins. It is used as the slide distance, so
     * the panel starts or ends exactly below its own bottom edge.
     */
    private int listHeight;

    /**
     * List row built on TwoLineCell. It keeps the first text and the icon holder, hides the second
     * line, and puts the name and a VIP badge side by side in a horizontal row inside a vertical
     * container.
     */
    public class VCardItemView extends TwoLineCell {
        protected LinearLayout container, row;
        protected VipBadgeView vipBadge;

        public VCardItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            secondText.setVisibility(GONE);
            firstText.setSingleLine(true);
            firstText.setMaxLines(1);
            separatorDrawable.setColor(getColor("gochat_separator"));
            applyFont(firstText, 0, 16, getColor("text_color"));

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.START);
            addView(container);

            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            container.addView(row, 0);


            // A view can have only one parent, so the name text is detached from the cell before
            // it is added to the row; adding it while still attached throws IllegalStateException.
            removeViewFromParent(firstText);
            row.addView(firstText);
            vipBadge = new VipBadgeView(context);
            row.addView(vipBadge);
            // Starts hidden, and setVcard shows it only for VIP members.
            vipBadge.hide();
        }

        @Override
        protected void updateLayout() {
            super.updateLayout();
            int width = getScreenWidth();
            int imageLeft = dpToPx(16);
            int imageLeftPadding = dpToPx(52);
            Point vipViewSize = new Point(0, 0);
            // When the badge shows, it takes 42×18dp. On a 360dp-wide screen, availableWidth = 360
            // − 42 − 16 − 52 = 250dp, and the cap below subtracts the badge again, giving 208dp
            // for the name.
            if (vipBadge != null && !vipBadge.isHidden())
                vipViewSize = new Point(dpToPx(42), dpToPx(18));
            int availableWidth = width - vipViewSize.x - imageLeft - imageLeftPadding;
            FrameLayout.LayoutParams sepParams = (FrameLayout.LayoutParams) separator.getLayoutParams();
            sepParams.setMarginStart(0);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMarginStart(imageLeftPadding + imageLeft * 2);
            params.setMarginEnd(imageLeft);
            if (container != null)
                container.setLayoutParams(params);

            // UNSPECIFIED measure specs return the text's natural one-line width, which is what
            // gets compared against the space left.
            firstText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int textWidth = firstText.getMeasuredWidth();
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            if (row != null)
                row.setLayoutParams(rowParams);

            int textViewWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            // Only a name wider than the space gets a fixed width. Shorter names stay
            // WRAP_CONTENT, so the badge follows straight after the text.
            if (textWidth > (availableWidth - vipViewSize.x))
                textViewWidth = availableWidth - vipViewSize.x;
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(textViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            firstText.setLayoutParams(textParams);
            firstText.setGravity(Gravity.START);

            LinearLayout.LayoutParams vipViewParam = new LinearLayout.LayoutParams(vipViewSize.x, vipViewSize.y);
            vipViewParam.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            if (vipBadge != null)
                vipBadge.setLayoutParams(vipViewParam);
        }

        /**
         * Resolves the display name through fallbacks in order: the vcard's stored name, the
         * device contact, the name for the stored mobile number, then the name for the id. The
         * contact and id results are written back into the vcard. A null vcard leaves the row as
         * it was.
         */
        public void setVcard(Vcard vcard) {
          if (vcard != null) {
            String phone = vcard.getPhoneName();
            String phoneId = vcard.getJid();
            // Id with the domain removed. It is used only as the second argument when the stored
            // number is passed to the core.
            String pn = StringHelper.stripDomain(phoneId);
            String lastPN = CommonUtils.normalizeContact(phoneId);
            // fall back to the stored number and pass it on to the core
            if (lastPN == null || lastPN.isEmpty()) {
              lastPN = DatabaseHub.vcardRepository.getMobileNumberForJid(phoneId);
              if (lastPN != null && !lastPN.isEmpty())
                Core.INSTANCE.updateMSIDN(lastPN, pn);
            }
            if (StringHelper.isNullOrEmptyString(phone)) {
              Contact contact = ContactManager.INSTANCE.getContactFromId(phoneId);
              if (contact != null && !StringHelper.isNullOrEmptyString(contact.getName())) {
                phone = ContactDisplay.getDisplayName(contact);
                vcard.setPhoneName(phone);
              }
            }
            // Third fallback. It runs only when the name is still empty and a number is known, and
            // unlike the other fallbacks its result is not saved into the vcard.
            if (StringHelper.isNullOrEmptyString(phone) && lastPN != null && !lastPN.isEmpty()) {
              if (!ChatContactManager.getInstance().isSameNumber(vcard.getJid(), phone))
                phone = com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayName(lastPN, phoneId);
            }
            if (StringHelper.isNullOrEmptyString(phone)) {
              phone = com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayNameById(vcard.getJid());
              vcard.setPhoneName(phone);
            }
            // A null or empty name, or one that isSameNumber matches against the id, becomes an
            // empty string, so the row shows no raw number.
            if (phone == null || phone.isEmpty() || ChatContactManager.getInstance().isSameNumber(vcard.getJid(), phone))
              phone = "";
            String imageURL = MediaTransfer.buildUrl(vcard.getImage());
            // Loads the member's image with the person-chat icon as placeholder.
            ImageLoader.loadWithPlaceholderOverride(imageURL, ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON), iconHolder);
            firstText.setText(phone);
            // Replaces the plain text with a bolded copy only when both the query and the name are
            // non-empty; otherwise the plain text set just above remains.
            highlightMatches(query, phone);
            // Rows are recycled, so the badge is reset before being shown again; otherwise a row
            // last bound to a VIP member would keep the badge.
            vipBadge.hide();
            if (vcard.isVip())
              vipBadge.show();
            // Badge visibility and text width have both changed, so the widths are recomputed.
            updateLayout();
          }
        }

        private void highlightMatches(String query, String phone) {
            if (phone == null || phone.isEmpty() || query == null || query.isEmpty())
                return;
            SpannableStringBuilder spannable = new SpannableStringBuilder(phone);
            // Compile the query as a literal pattern with case-insensitive flag
            Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
            try {
              // Create a Matcher instance to find matches in the input string
              Matcher matcher = pattern.matcher(query);
              while (matcher.find()) {
                String temp = phone.toLowerCase();
                int startIndex = temp.indexOf(query.replace("@", "").toLowerCase());
                // the query length still counts the leading "@"
                int endIndex = startIndex + query.length() - 1;
                // indexOf returns −1 when the name lacks the query, and the end check keeps the
                // span inside the text; in either failing case the name stays unbolded.
                if (startIndex >= 0 && endIndex <= phone.length())
                  spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            } catch (IllegalArgumentException e) {
              Logger.debug("android 14", "highlightText: ");
            }
            firstText.setText(spannable);
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        recyclerView = new RecyclerView(context);
        setupAdapter();
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        GradientDrawable drawable = new GradientDrawable();
        int width = dpToPx(104);
        contentWidth = width - dpToPx(8) * 2;
        int radius = contentWidth / 2;
        drawable.setColor(getColor("chat_input"));
        // GradientDrawable reads the radii as pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top corners are rounded.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        setBackground(drawable);

        addView(recyclerView);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Bounds check guards against a tap position that no longer exists after the list
                // shrank.
                if (adapter != null && position < adapter.getItemCount()) {
                    // Reads the shown list, not allVCards, so the position matches the row that
                    // was actually tapped.
                    Vcard vcard = adapter.vcards.get(position);
                    if (listener != null)
                       listener.onVCardSelected(vcard, query);
                }
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        visible = false;
        // With no items yet, the list height is 0 and listHeight is 30dp, which covers just the
        // margins.
        refreshHeight();
    }

    /**
     * Sets the flag immediately, then slides the panel up from listHeight below into place over
     * 200ms, calling show() as the animation starts.
     */
    public void slideIn() {
        visible = true;
        Animation animation = new TranslateAnimation(0, 0, listHeight, 0);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                show();
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }
    /**
     * Clears the flag at once, but hide() runs only when the 200ms slide ends, so the panel stays
     * drawn while it moves down.
     */
    public void slideOut() {
        visible = false;
        Animation animation = new TranslateAnimation(0, 0, 0, listHeight);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                hide();

            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }
    // a positive input caps the list height
    public void updateListHeight(int input) {
        int listItemHeight = dpToPx(65);
        int maxItems = 4;
        int maxHeight = maxItems * listItemHeight;
        if (input > 0) {
            if (maxHeight > input)
                maxHeight = input - dpToPx(30);
        }
        int itemsCount = 0;
        if (adapter != null)
            itemsCount = adapter.getItemCount();
        if (itemsCount > 0) {
            int requiredHeight = itemsCount * listItemHeight;
            if (requiredHeight <= maxHeight)
                maxHeight = requiredHeight;
        } else
            maxHeight = 0;
        FrameLayout.LayoutParams recyclerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, maxHeight);
        // These two 15dp margins are the 30dp added into listHeight.
        recyclerParams.topMargin = dpToPx(15);
        recyclerParams.bottomMargin = dpToPx(15);
        listHeight = maxHeight + dpToPx(30);
        recyclerView.setLayoutParams(recyclerParams);
    }

    /**
     * Returns null for a null or empty query (showing every member without refreshing the height),
     * allVCards for a bare "@", and otherwise the matching members. The result is an empty list if
     * nothing matches, and null if allVCards is null or empty. The query is stored first so that
     * rows bound afterwards bold it.
     */
    public List<Vcard> filterVCards(String query) {
        this.query = query;
        if (query == null || query.isEmpty()) {
            adapter.vcards = allVCards;
            adapter.notifyDataSetChanged();
            return null;
        }
        List<Vcard> filteredVCards = null;
        // The "@" is removed and the query is lower-cased so it can match the lower-cased names.
        String tempQuery = query.replace("@", "").toLowerCase();
        if (query.equalsIgnoreCase("@")) {
            adapter.vcards = allVCards;
            adapter.notifyDataSetChanged();
            refreshHeight();
            return allVCards;
        }
        if (allVCards != null && allVCards.size() > 0) {
            int max = allVCards.size();
            filteredVCards = new ArrayList<>();
            for (int i = 0; i < max; i++) {
                Vcard vcard = allVCards.get(i);
                if (vcard != null) {
                    String phone = vcard.getPhoneName();
                    // Filtering falls back to the id-based display name, but unlike binding it
                    // does not save that name into the vcard.
                    if (phone == null || phone.isEmpty())
                        phone = com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayNameById(vcard.getJid());
                    if (phone != null) {
                        String lowerCasePhone = phone.toLowerCase();
                        if (lowerCasePhone.contains(tempQuery))
                            filteredVCards.add(vcard);
                    }
                }
            }
            // When nothing matches, the adapter keeps its previous list and height.
            if (filteredVCards.size() > 0) {
                adapter.vcards = filteredVCards;
                adapter.notifyDataSetChanged();
                refreshHeight();
            }
        }
        return filteredVCards;
    }

    /**
     * The new adapter has no list until one is assigned, so it reports zero items.
     */
    protected void setupAdapter() {
        adapter = new VCardAdapter();
        recyclerView.setAdapter(adapter);
    }
    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);
        GradientDrawable drawable = new GradientDrawable();
        int width = dpToPx(104);
        contentWidth = width - dpToPx(8) * 2;
        int radius = contentWidth / 2;
        drawable.setColor(getColor("chat_input"));
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        setBackground(drawable);
        if (adapter != null) {
            List<Vcard>vcards = adapter.vcards;
            if (vcards != null) {
                setupAdapter();
                adapter.vcards = vcards;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the group's members from the repository as they are, without the current-user
     * filtering that setVCards applies.
     */
    public void setChatID(String chatID) {
        visible = false;
        allVCards = DatabaseHub.vcardRepository.getGroupMembers(chatID);
        adapter.vcards = allVCards;
        adapter.notifyDataSetChanged();
        refreshHeight();
    }
    /**
     * Copies only non-null members whose id is not the current user. It always builds a new list,
     * so allVCards is non-null afterwards even for null input.
     */
    public void setVCards(List<Vcard> vcards) {
        visible = false;
        allVCards = new ArrayList<>();
        if (vcards != null && vcards.size() > 0) {
            int max = vcards.size();
            for (int i = 0; i < max; i++) {
                Vcard vcard = vcards.get(i);
                if (vcard != null && !com.ixnenex.octochat.model.ChatContactManager.getInstance().isCurrentUserId(vcard.getJid()))
                    allVCards.add(vcard);
            }
        }
        adapter.vcards = allVCards;
        adapter.notifyDataSetChanged();
        refreshHeight();
    }

    /**
     * Has no setter: the outer view assigns its list directly and then calls notifyDataSetChanged.
     */
    public class VCardAdapter extends RecyclerView.Adapter<VCardAdapter.VCardViewHolder> {

        List<Vcard> vcards;

        public class VCardViewHolder extends RecyclerView.ViewHolder {
            protected VCardItemView contactView;

            public VCardViewHolder(View itemView) {
                super(itemView);
                contactView = (VCardItemView)itemView;
            }
        }

        @NonNull
        @Override
        public VCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            VCardItemView itemView = new VCardItemView(getContext());
            return new VCardViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull VCardViewHolder holder, int position) {
            Vcard vcard = vcards.get(position);
            holder.contactView.setVcard(vcard);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the recycler shows nothing instead of failing.
            if (vcards == null)
                return 0;
            return vcards.size();
        }
    }

    /**
     * Receives the tapped member together with the query typed at that moment.
     */
    public interface OnVCardSelectedListener {
        void onVCardSelected(Vcard vcard, String query);
    }

    public MentionSuggestionView(@NonNull Context context) {
        super(context);
    }
    private void refreshHeight() {
        // −1 means no outside cap, so the height depends only on the item count and the four-row
        // limit.
        updateListHeight(-1);
    }

    /**
     * Reports the flag set by the slide and list methods, not the Android visibility.
     */
    public boolean isVisible() {
        return visible;
    }

    public int getListHeight() {
        return listHeight;
    }

    public List<Vcard> getTagsVCards() {
        return allVCards;
    }
}
