/*
 * Shows the links found in a chat's messages as a scrolling list of preview cards, with section
 * headers by message age, multi-selection, and a button on each card that opens the source
 * message. Links arrive either page by page from the channel sync service, with their raw messages
 * kept in rawMessages, or in batches of 20 from the local link store. Both loaders append to the
 * shared links list, refresh the adapter and then start fetchLinkPreview. That chain fetches the
 * web page of one link at a time, stores the parsed title, description and image on the Link,
 * refreshes its row, saves it for non-channel chats and then calls itself again. Selection lives
 * in selectedLinks and in each Link's selected flag, while the adapter's selectionMode decides
 * whether cells show check icons.
 */
package com.ixnenex.octochat.views.chat.media;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.CommonUtils;

import com.ixnenex.model.Link;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.utils.URLSpanNoUnderline;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.StringHelper;

import app.config.ThemeHelper;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.image.HttpClient;
import image.HttpRequest.ResponseListener;
import app.image.ImageLoader;
import app.channel.ChannelMessageSender;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.touch.RecyclerTouchListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinksView extends ChatDocumentsView {

    /* ── Fields ──────────────────────────────────────────────────────────── */

    private List<Link> links;

    /**
     * Links the user has ticked, in the order they were ticked. Rows draw their check state from
     * each Link's own flag, so the list and the flag must change together, as setCellSelected and
     * clearSelection do.
     */
    protected List<Link> selectedLinks;
    /**
     * Holds the raw message strings from every channel page received, including ones that yielded
     * no links. Its length is compared with the server total to detect the last page.
     */
    protected JSONArray rawMessages;
    /**
     * Replaced whenever createAdapter runs, which also resets the pending-fetch list and selection
     * mode that the adapter holds.
     */
    private LinkAdapter linkAdapter;

    /* ── Link metadata fetch ─────────────────────────────────────────────── */

    private static void hideProgress() {
        // Posted to the main thread by fetchLinkPreview once its step counter runs past the link
        // count.
        LoaderPopupView.getInstance().hide();
    }

    /**
     * offset is only a step counter that bounds the chain. The link handled is the first unfetched
     * one in the adapter's pending list, not the one at index offset. Each step marks one link
     * fetched, so with three links and offset 0 the chain makes at most three fetches before
     * offset reaches 3 and the loader is hidden.
     */
    private void fetchLinkPreview(int offset) {
        if (links == null || offset >= links.size()) {
            postToMainThread(LinksView::hideProgress);
            return;
        }

        // Links queued by the adapter for fetching; iterated over a copy below
        List<Link> snapshot = linkAdapter.links;
        // Nothing has been queued yet, for example before any row has bound. The chain stops here,
        // and the next loader call starts it again.
        if (snapshot == null || snapshot.size() <= 0) {
            return;
        }

        Link pending = null;
        // Scanning a copy means a link appended by trackPendingFetch during the scan cannot
        // disturb the loop. The first unfetched link in queue order is taken.
        for (Link candidate : new ArrayList<>(snapshot)) {
            if (!candidate.isFetched()) {
                pending = candidate;
                break;
            }
        }
        // Every queued link is already fetched, so the chain ends here without touching the loader
        // popup.
        if (pending == null) {
            return;
        }

        final int index       = offset;
        final Link linkToFetch = pending;
        String text = pending.getLinkText();
        // Links that are not http(s) or fail validation are skipped and the chain moves on. The
        // skipped link is marked fetched, so the next pass moves on to a later link.
        if (text == null || text.isEmpty() || !text.startsWith("http") || !MessageFactory.isValidUrl(text)) {
            pending.setFetched(true);
            fetchLinkPreview(index + 1);
            return;
        }

        final Link fetchLink     = linkToFetch;
        final int  currentOffset = index;
        String encoded = text;

        // The response is handled on the main thread, because applyPreview changes Link fields
        // that binding reads and it posts row refreshes.
        HttpClient.fetchPage(encoded, null, new ResponseListener() {

            @Override
            public void onFetchResult(final String html) {
                postToMainThread(() -> applyPreview(html, fetchLink, currentOffset));
            }

            private void applyPreview(String html, Link link, int position) {
                // A failed fetch still marks the link fetched, so binding stops queueing it and
                // the chain does not retry it. Its row is refreshed only if its recorded recycler
                // position is still inside the list.
                if (html == null) {
                    link.setFetched(true);
                    int recyclerPos = link.getPositionInRecycler();
                    if (links != null && recyclerPos >= 0 && recyclerPos < links.size()) {
                        postItemUpdate(recyclerPos, link);
                    }
                } else {
                    HashMap<String, String> meta = CommonUtils.parseLinkPreview(html);
                    // When parsing yields null, the link is still marked fetched but no update is
                    // posted. The chain still advances below.
                    link.setFetched(true);
                    if (meta != null) {
                        String imagePath = meta.get("image");
                        String description = meta.get("description");
                        String title = meta.get("title");
                        String resolvedUrl   = meta.get("url");

                        link.setFetched(true);
                        link.setLinkImage(imagePath);
                        link.setLinkDescription(description);
                        link.setLinkTitle(title);

                        // The position is the index recorded at the last bind. The range check
                        // guards against a list that has shrunk since, for example after
                        // removeSelectedLinks.
                        int recyclerPos = link.getPositionInRecycler();
                        if (links != null && recyclerPos >= 0 && recyclerPos < links.size()) {
                            postItemUpdate(recyclerPos, link);
                        }

                    }
                }
                // The chain advances from the counter captured when the request was made. The next
                // step therefore starts only after this response, so each chain has at most one
                // page request in flight.
                fetchLinkPreview(position + 1);
            }
        });
    }

    /** Posts a single-item update to the adapter on the main thread. */
    private void postItemUpdate(final int recyclerPos, final Link link) {
        // The refresh runs as its own main-thread task, after the current callback has returned.
        postToMainThread(() -> updateLinkItem(recyclerPos, link));
    }

    /**
     * Refreshes one row after its preview changed. If the link at that index was selected, it is
     * taken out before the refresh and the updated link is added back afterwards, so the selection
     * survives and selectedLinks holds the updated object, now at its end. Only non-channel links
     * are written to DatabaseHub.linkManager, the same store that loadLocalMedia reads from.
     */
    private void updateLinkItem(int recyclerPos, Link link) {
        Link  old      = links.get(recyclerPos);
        boolean wasSel = selectedLinks.contains(old);
        if (wasSel) {
            selectedLinks.remove(old);
        }

        linkAdapter.notifyItemChanged(recyclerPos);
        if (!chat.isChannel()) {
            DatabaseHub.linkManager.upsertLink(link);
        }

        if (wasSel) {
            selectedLinks.add(link);
        }

        // Each row update also hides the loader, so the popup shown for the first channel page
        // closes as soon as any preview lands.
        LoaderPopupView.getInstance().hide();
    }

    /* ── Adapter ─────────────────────────────────────────────────────────── */

    /**
     * Adapter for the link list; also keeps the links queued for preview fetching.
     */
    public class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder> {

        /**
         * Links queued for preview fetching, starting as null. loadChannelMessages points it at
         * the view's own links list, so in channel chats every loaded link counts as queued. For
         * local chats it fills from loadLocalMedia's seed and from binding.
         */
        public List<Link> links;
        /**
         * When true, every bound cell shows its check icon. It is set by setCellSelected and
         * updateSelectionState and reset by clearSelection.
         */
        boolean selectionMode = false;

        /** Adds a link to the pending-fetch list unless it is already there. */
        private synchronized void trackPendingFetch(Link link) {
            if (links == null) {
                links = new ArrayList<>();
            }
            if (!links.contains(link)) {
                links.add(link);
            }
        }

        /**
         * Groups messages by recency window for section headers.
         * Returns:
         *   -3  messages ≤ 2 days old
         *   -2  messages ≤ 7 days old and in the reference month
         *   -1  messages in the reference month
         *   else  the message's month number
         * The reference date is set to the current time on first use.
         */
        public int dateHeaderType(int position) {
                // Reads the view's displayed list, not the adapter's pending list. getMessageTime
                // must hold a decimal number, or parseLong throws NumberFormatException.
                String createdAt = LinksView.this.links.get(position).getMessageTime();
                // Message time is in microseconds; convert to milliseconds
                long millis = Long.parseLong(createdAt) / 1000;
                Date msgDate = new Date(millis);

                // currentDate is set only when it is null here, so later calls reuse the same
                // reference time and headers stay consistent between rows.
                if (currentDate == null) {
                    currentDate = new Date();
                }

                // The result is in whole days, truncated. A message 50 hours old gives 2 and falls
                // in the -3 group, while one 72 hours old gives 3.
                long daysDiff  = (currentDate.getTime() - msgDate.getTime()) / (1000 * 60 * 60 * 24);
                int refMonth   = DateUtils2.getDateField(currentDate, "month");
                int msgMonth   = DateUtils2.getDateField(msgDate, "month");

                // The checks run from newest group to oldest. Only month fields are compared, not
                // years, so a message from the same month of an earlier year also gets -1, and a
                // message a few days old from the previous month gets its month number rather than
                // -2.
                if (daysDiff <= 2) {
                    return -3;
                }
                if (daysDiff <= 7 && refMonth == msgMonth) {
                    return -2;
                }
                if (refMonth == msgMonth) {
                    return -1;
                }
                return msgMonth;
            }

            @Override
            public void onBindViewHolder(@NonNull LinkViewHolder viewHolder, int position) {
                // Rows are driven by LinksView.this.links; the adapter's own links field only
                // queues fetches.
                Link link = LinksView.this.links.get(position);
                if (link == null) {
                    return;
                }

                Link mlink = link;

                // Track in recycler so the fetch callback can find the item by index
                mlink.setPositionInRecycler(position);

                String text = mlink.getLinkText();
                // Only unfetched links whose text starts with http are queued. Other text is never
                // fetched.
                if (text != null && text.startsWith("http") && !mlink.isFetched()) {
                    trackPendingFetch(mlink);
                }

                // A header shows on the first row and wherever the group differs from the row
                // above, so types -3, -3, -1 give headers on rows 0 and 2 only. Visibility is set
                // before bind, because bind reads it to hide the divider and updateLayout reads it
                // to size the cell.
                if (position == 0) {
                    viewHolder.linkView.sectionHeader.setVisibility(View.VISIBLE);
                    viewHolder.linkView.bind(mlink, dateHeaderType(position), selectionMode);
                } else {
                    int prevType = dateHeaderType(position - 1);
                    int currType = dateHeaderType(position);
                    if (prevType != currType) {
                        viewHolder.linkView.sectionHeader.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.linkView.sectionHeader.setVisibility(View.GONE);
                    }
                    viewHolder.linkView.bind(mlink, currType, selectionMode);
                }
            }

            @Override
            public int getItemCount() {
                if (LinksView.this.links == null) {
                    return 0;
                }
                return LinksView.this.links.size();
            }

            @NonNull
            @Override
            public LinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new LinkViewHolder(new LinkItemView(getContext()));
            }

            @Override
            public int getItemViewType(int position) {
                // There is a single view type, so every row is a LinkItemView.
                return super.getItemViewType(position);
            }

            public class LinkViewHolder extends RecyclerView.ViewHolder {

                public LinkItemView linkView;

                public LinkViewHolder(@NonNull View itemView) {
                    super(itemView);
                    // The cast holds because onCreateViewHolder only ever passes a LinkItemView.
                    linkView = (LinkItemView) itemView;
                }
            }
        }

    /* ── LinkItemView ─────────────────────────────────────────────────────── */

    public class LinkItemView extends DocumentCell {
        /**
         * Opens the chat message that carried this link. updateLayout collapses it to zero height
         * when isHidden reports true.
         */
        private ArrowRowView viewMessageButton;

        /**
         * The link most recently bound. Clicks and the view-message button read it when they fire,
         * not when they are set up.
         */
        private Link linkMessage;

        public LinkItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            // The button is created and added before super.initContext builds the shared cell
            // views.
            viewMessageButton = new ArrowRowView(context);
            viewMessageButton.setText(localize("view_message"));
            viewMessageButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(BaseView v) {
                    // A link without a message ID cannot be located in the chat, so the tap does
                    // nothing.
                    if (linkMessage == null || linkMessage.getMessageId() == null) {
                        return;
                    }

                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatView view = ChatActionController.getInstance()
                                    .openChatView(LinksView.this.chat.mChat, null, false, linkMessage.getMessageId());

                            // scrollToMessageId runs 500 ms after the chat view is opened, not in
                            // the same task. linkMessage is read again at that moment.
                            LinkItemView.this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollToMessage(view);
                                }
                            }, 500L);
                        }
                    });
                }

                private void scrollToMessage(ChatView view) {
                    view.scrollToMessageId(linkMessage.getMessageId());
                }
            });
            addView(viewMessageButton);

            super.initContext(context);

            // Removing and re-adding changes the drawing order: a FrameLayout draws later children
            // on top, so the divider and separator now draw above the views the superclass added.
            // dateView is not re-added in this cell.
            removeViewFromParent(separator);
            removeViewFromParent(divider);
            removeViewFromParent(dateView);

            addView(divider);

            thumbnailView.setBackgroundColor(Color.WHITE);
            thumbnailView.setElevation(dpToPx(1));
            addView(separator);
            contentContainer.setBackgroundColor(getColor("reply_bg"));
            // The outline together with setClipToOutline rounds the card to a 12dp radius and
            // clips its children to those corners.
            contentContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int radius = dpToPx(12);
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            contentContainer.setClipToOutline(true);

            secondText.setTextColor(getColor("gochat_orange"));
            // Links in the URL line become tappable through LinkMovementMethod. bind later swaps
            // their spans for URLSpanNoUnderline.
            secondText.setAutoLinkMask(Linkify.ALL);
            secondText.setMovementMethod(LinkMovementMethod.getInstance());
            secondText.setSingleLine(true);
            secondText.setEllipsize(TextUtils.TruncateAt.END);

            firstText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            applyFont(firstText, 0, 15, getColor("navigation_title"));
            applyFont(secondText, 0, 12, getColor("grey_color"));
        }

        @Override
        protected void updateLayout() {
            super.updateLayout();

            int pad       = dpToPx(8);
            int contentPad  = dpToPx(12);
            int iconSize   = dpToPx(22);
            // Cell height is built up from the 116dp base used when there is no header and the
            // button is shown. A header adds 30dp, giving 146dp. A hidden button removes its 39dp
            // but keeps 8dp of bottom space, so a cell with no header and no button is 116 - 39 +
            // 8 = 85dp.
            int cellHeight = dpToPx(116);
            int thumbSize  = dpToPx(52);
            int iconOffset = dpToPx(19);

            boolean hideButton = viewMessageButton.isHidden();

            int sectionH = 0;
            if (sectionHeader.getVisibility() == View.VISIBLE) {
                sectionH    = dpToPx(30);
                cellHeight += sectionH;
            }

            if (hideButton) {
                int buttonH = dpToPx(39);
                cellHeight -= buttonH;
                cellHeight += dpToPx(8);
            }

            setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, cellHeight));

            // The header's height is 0 when it is not visible, so it takes no space.
            FrameLayout.LayoutParams dateHeaderParams = new FrameLayout.LayoutParams(MATCH_PARENT, sectionH);
            sectionHeader.setLayoutParams(dateHeaderParams);
            sectionHeader.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            sectionHeader.setPaddingRelative(pad, 0, 0, 0);

            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(MATCH_PARENT, dpToPx(39));
            buttonParams.gravity    = Gravity.BOTTOM;
            buttonParams.setMarginStart(pad);
            buttonParams.setMarginEnd(pad);
            // A hidden button keeps its params but with zero height, matching the height taken off
            // the cell above.
            if (hideButton) {
                buttonParams.height = 0;
            }
            viewMessageButton.setLayoutParams(buttonParams);

            FrameLayout.LayoutParams sepParams = new FrameLayout.LayoutParams(MATCH_PARENT, getSeparatorHeight());
            sepParams.gravity    = Gravity.BOTTOM;
            sepParams.setMarginStart(pad);
            separator.setLayoutParams(sepParams);

            // ── Check icon ───────────────────────────────────────────────
            int textStartX;
            // When the check icon shows, the card starts after it, at 19 + 22 + 19 = 60dp from the
            // start edge instead of 8dp. With no header, the icon's 15dp bottom margin raises it
            // by 15dp from the centre, because FrameLayout subtracts bottomMargin from a
            // vertically centred child's top.
            if (checkIcon.getVisibility() == View.VISIBLE) {
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
                if (sectionH == 0) {
                    iconParams.bottomMargin = dpToPx(15);
                }
                iconParams.setMarginStart(iconOffset);
                iconParams.gravity    = Gravity.START | Gravity.CENTER_VERTICAL;
                checkIcon.setLayoutParams(iconParams);
                textStartX = iconOffset + iconSize + iconOffset;
            } else {
                textStartX = pad;
            }

            // ── Content container ────────────────────────────────────────
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(MATCH_PARENT, dpToPx(68));
            // The 68dp card sits 8dp below the header, or 8dp from the top when there is no
            // header.
            contentParams.topMargin  = pad + sectionH;
            contentParams.setMarginStart(textStartX);
            contentParams.setMarginEnd(pad);
            contentContainer.setLayoutParams(contentParams);

            int thumbGap = dpToPx(8);

            FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(thumbSize, thumbSize);
            thumbParams.gravity   = Gravity.START | Gravity.CENTER_VERTICAL;
            thumbParams.setMarginStart(thumbGap);
            thumbnailView.setLayoutParams(thumbParams);

            FrameLayout.LayoutParams textColParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            textColParams.gravity    = Gravity.START | Gravity.CENTER_VERTICAL;
            // The text column starts after the thumbnail, at 8 + 52 + 8 = 68dp into the card.
            textColParams.setMarginStart(thumbGap + thumbSize + pad);
            textContainer.setLayoutParams(textColParams);

            LinearLayout.LayoutParams leftColParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            leftColumn.setLayoutParams(leftColParams);

            FrameLayout.LayoutParams firstTextParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // The 28dp end margin (8 × 2 + 12) keeps the title clear of the 12dp star icon and its
            // 8dp end margin.
            firstTextParams.setMarginEnd(pad * 2 + contentPad);
            firstTextParams.gravity      = Gravity.START;
            firstText.setLayoutParams(firstTextParams);
            firstText.setGravity(Gravity.START);

            FrameLayout.LayoutParams starParams = new FrameLayout.LayoutParams(contentPad, contentPad);
            starParams.setMarginEnd(pad);
            starParams.gravity    = Gravity.END | Gravity.CENTER_VERTICAL;
            starIcon.setLayoutParams(starParams);

            LinearLayout.LayoutParams rightColParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rightColumn.setLayoutParams(rightColParams);

            FrameLayout.LayoutParams secondTextParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            secondTextParams.gravity = Gravity.START;
            secondText.setLayoutParams(secondTextParams);

            FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            dateParams.gravity = Gravity.END;
            dateView.setLayoutParams(dateParams);

            // ── Divider ──────────────────────────────────────────────────
            int divH = (divider.getVisibility() == View.VISIBLE) ? getSeparatorHeight() : 0;
            // The divider has zero height when hidden. Its top margin places it directly under the
            // header.
            FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(MATCH_PARENT, divH);
            dividerParams.topMargin = sectionH;
            divider.setLayoutParams(dividerParams);
        }

        /**
         * Fills the cell from a link; a null link leaves the cell as it was last bound. The first
         * line falls back in steps: the URL's host, the raw text when the URI does not parse, then
         * the fetched title, or the description if there is no title. headerType is a
         * dateHeaderType result handed to bindSectionLabel. updateLayout runs last so that sizes
         * follow the visibility set here.
         */
        public void bind(Link link, int headerType, boolean showCheckbox) {
            linkMessage = link;

            if (link != null) {
                String jsonUrlString     = link.getLinkText();
                String linkWebsite = null;
                if (jsonUrlString != null) {
                    try {
                        URI uri = new URI(jsonUrlString);
                        // getHost returns null for a URI without an authority part, which leaves
                        // the first line empty unless a title or description replaces it.
                        String host = uri.getHost();
                        linkWebsite = host;
                        firstText.setText(linkWebsite);
                    } catch (URISyntaxException e) {
                        DebugLog.logError(e);
                        firstText.setText(jsonUrlString);
                    }
                }

                String linkTitle           = link.getLinkTitle();
                String linkDescription     = link.getLinkDescription();
                String fetchPropertyImage  = link.getLinkImage();

                if (linkTitle != null && !linkTitle.isEmpty()) {
                    firstText.setText(linkTitle);
                } else if (linkDescription != null && !linkDescription.isEmpty()) {
                    firstText.setText(linkDescription);
                }
                // Only image addresses starting with http are loaded. Anything else shows the
                // themed placeholder, which also serves as the loader's placeholder.
                if (fetchPropertyImage != null && !fetchPropertyImage.isEmpty()
                        && fetchPropertyImage.startsWith("http")) {
                    ImageLoader.loadWithPlaceholderOverride(fetchPropertyImage, 
                                        ThemeHelper.getThemedIcon("no_link_image"),
                                         thumbnailView);
                } else {
                    thumbnailView.setImageResource(
                            ThemeHelper.getThemedIcon("no_link_image"));
                }

                if (jsonUrlString != null) {
                    secondText.setText(jsonUrlString);
                }

                // This uses the same microsecond-to-millisecond conversion as dateHeaderType, and
                // a non-numeric time throws here as well.
                long timestamp = Long.parseLong(link.getMessageTime()) / 1000;
                Date date = new Date(timestamp);
                bindSectionLabel(headerType, date);
                // sectionHeader visibility was set by onBindViewHolder before this call.
                if (sectionHeader.getVisibility() != View.VISIBLE) {
                    divider.setVisibility(View.GONE);
                }

                // The cast expects the Spannable text that the auto-link mask produces. This runs
                // after setText because Linkify adds its spans when the text is set.
                linkifyUrls((Spannable) secondText.getText());

                if (showCheckbox) {
                    checkIcon.setVisibility(View.VISIBLE);
                    if (link.isSelected()) {
                        checkIcon.setImageResource(
                                ThemeHelper.getThemedIcon("blue_check"));
                    } else {
                        checkIcon.setImageResource(
                                ThemeHelper.getThemedIcon("uncheck"));
                    }
                } else {
                    // The hidden check uses INVISIBLE, and updateLayout then treats the icon as
                    // absent and starts the card at 8dp.
                    checkIcon.setVisibility(View.INVISIBLE);
                }

                // The star shows when the message ID is in SharedMediaView's static
                // selectedMessageIds. A null set means no stars.
                if (SharedMediaView.selectedMessageIds != null
                        && SharedMediaView.selectedMessageIds.contains(link.getMessageId())) {
                    starIcon.setVisibility(View.VISIBLE);
                } else {
                    starIcon.setVisibility(View.INVISIBLE);
                }

                String chatType = link.getChatType();
                // loadChannelMessages tags channel links with this type, so they get the post
                // wording.
                if (chatType != null && chatType.equalsIgnoreCase("channel")) {
                    if (viewMessageButton != null) {
                        viewMessageButton.setText(localize("view_post"));
                    }
                }

                updateLayout();
            }
        }

        /**
         * Replaces every URLSpan in the text with a URLSpanNoUnderline for the same URL and range.
         * Each span's bounds are read before removal, because a removed span no longer reports a
         * position.
         */
        public void linkifyUrls(Spannable contentSpan) {
            URLSpan[] urlSpanArray = contentSpan.getSpans(0, contentSpan.length(), URLSpan.class);
            for (URLSpan urlSpan : urlSpanArray) {
                int spanStart = contentSpan.getSpanStart(urlSpan);
                int spanEnd   = contentSpan.getSpanEnd(urlSpan);
                contentSpan.removeSpan(urlSpan);
                contentSpan.setSpan(new URLSpanNoUnderline(urlSpan.getURL()),
                        spanStart, spanEnd, 0);
            }
        }

        /**
         * Touch handlers use this to get a row's link straight from its view.
         */
        public Link getLinkMessage() {
            return linkMessage;
        }
    }

    /* ── ArrowRowView ─────────────────────────────────────────────────────────
     *
     * A LabeledButton with a trailing arrow icon, mirrored in RTL layouts.
     */

    public class ArrowRowView extends LabeledButton {

        /**
         * The trailing arrow, sized and placed by layoutArrow.
         */
        private ImageView arrowIcon;

        public ArrowRowView(@NonNull Context context) {
            super(context);
        }

        /**
         * START and END gravity follow the layout direction, so in RTL the label moves to the
         * right edge and the arrow to the left edge, where initContext also flips it.
         */
        private void layoutArrow() {
            int iconSize = dpToPx(12);

            // Label wraps its content at the start edge, vertically centred
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            labelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            label.setLayoutParams(labelParams);

            // Arrow sits at the end edge, vertically centred, iconSize × iconSize
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            arrowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            arrowIcon.setLayoutParams(arrowParams);
        }

        @Override
        protected void initContext(Context context) {
            // super runs first, so label exists before applyFont and layoutArrow touch it.
            super.initContext(context);

            applyFont(label, 0, 12, getColor("about_color"));

            arrowIcon = new ImageView(context);
            arrowIcon.setImageResource(ThemeHelper.getThemedIcon("right_arrow"));
            addView(arrowIcon);

            if (isRtlLayout()) {
                // A negative horizontal scale mirrors the arrow so it points along the reading
                // direction.
                arrowIcon.setScaleX(-1);
            }

            layoutArrow();
        }

        /**
         * Handles press feedback and fires the tap when the touch is released
         * inside the view's bounds.
         */
        @Override
        protected boolean handleTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The bounds are in the parent's coordinates. On release, the touch point is
                    // shifted by the view's left and top into the same space, so a finger that
                    // slides off the button does not fire the tap.
                    touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (tapListener != null) {
                        // Stops the scrolling parent from taking over the gesture while a listener
                        // is waiting for the tap.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    dimOnPress();
                    break;

                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    restoreOnRelease();
                    if (touchBounds != null && touchBounds.contains(
                            v.getLeft() + (int) event.getX(),
                            v.getTop() + (int) event.getY())) {
                        notifyTap();
                    }
                    // Release returns false. Every other action returns true, so the view keeps
                    // receiving the rest of the gesture.
                    return false;

                case MotionEvent.ACTION_CANCEL:
                    restoreOnRelease();
                    break;
            }
            return true;
        }
    }

    /* ── Lifecycle ────────────────────────────────────────────────────────── */

    public LinksView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Created after super.initContext returns. The empty state below uses the links wording
        // and illustration.
        selectedLinks = new java.util.ArrayList<>();
        emptyView.setTitleDescription(
                localize("no_links_yet"),
                localize("no_links_description"));
        emptyView.setIllustrationResource(
                ThemeHelper.getThemedIcon("links_illustration"));
    }

    @Override
    protected void createAdapter() {
        // A new adapter starts with no pending-fetch list and with selection mode off. The view's
        // links list is kept, so rows bind again from it.
        linkAdapter = new LinkAdapter();
        messagesView.setAdapter(linkAdapter);
    }

    /* ── Selection ────────────────────────────────────────────────────────── */

    @Override
    protected void clearSelection() {
        // Clears each link's flag before emptying the list, then leaves selection mode and redraws
        // all rows so the check icons disappear.
        int count = selectedLinks.size();
        for (int i = 0; i < count; i++) {
            Link model = selectedLinks.get(i);
            model.setIsSelected(false);
        }
        selectedLinks.clear();
        linkAdapter.selectionMode = false;
        linkAdapter.notifyDataSetChanged();
    }

    /** Returns the message IDs of all currently selected links. */
    public List<String> getSelectedLinks() {
        // Returns IDs in selection order. Links without a message ID are skipped, so the result
        // can be shorter than the selection.
        List<String> ids = new ArrayList<>();
        int count = selectedLinks.size();
        for (int i = 0; i < count; i++) {
            Link model = selectedLinks.get(i);
            if (model != null && model.getMessageId() != null) {
                ids.add(model.getMessageId());
            }
        }
        return ids;
    }

    /** Removes all selected links from the list and refreshes. */
    public void removeSelectedLinks() {
        // Each selected link is removed from the displayed list by equality; selectedLinks itself
        // is not emptied here. When the last link goes, the list is swapped for the empty view.
        int count = selectedLinks.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Link removeMe = selectedLinks.get(i);
                links.remove(removeMe);
            }
            linkAdapter.notifyDataSetChanged();

            if (links.size() == 0) {
                messagesView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /* ── Channel / local data loading ─────────────────────────────────────── */

    @Override
    protected void loadChannelMessages() {
        // Allows one page request at a time, and none once the last page has arrived. loadingTask
        // is cleared in the callback on both success and failure, so scrolling can trigger the
        // next page or a retry.
        if (loadingTask != null || allChannelItemsLoaded) {
            return;
        }

        if (rawMessages == null) {
            rawMessages = new JSONArray();
        }
        if (links == null) {
            links = new ArrayList<>();
        }
        // The blocking loader shows only for the first page; later pages load behind the list.
        if (loadOffset == 0) {
            LoaderPopupView.getInstance().showOnMainThread(null);
        }

        // Requests 30 messages of type "2" starting at loadOffset.
        loadingTask = ServiceManager.getInstance().syncManager.getChannelMessagesByType(
                chat.getId(), loadOffset, 30, String.valueOf(2),
                new JsonObjectListener() {
                    @Override
                    public void onJsonObject(final JSONObject result) {
                        // Hop to main thread for all UI work (RecyclerView, popup, toast)
                        postToMainThread(() -> applyMessages(result));
                    }

                    private void applyMessages(JSONObject result) {
                        loadingTask = null;

                        // Status 0 means success. Any other status, or a null result, hides the
                        // loader and shows an alert instead.
                        if (result != null && result.optInt("status") == 0) {
                            JSONArray data = result.optJSONArray("data");
                            for (int j = 0; j < data.length(); j++) {
                                JSONObject jsonObj = data.optJSONObject(j);
                                if (jsonObj != null) {
                                    String rawMessage = jsonObj.optString("message");
                                    Message msgObj = MessageFactory.parseMessageWithFlag(
                                            rawMessage,
                                            jsonObj.optString("created_at"),
                                            jsonObj.optBoolean("isDelete"));

                                    if (msgObj != null) {
                                        List<Link> foundLinks =
                                                ChannelMessageSender.getInstance().extractLinks(msgObj);

                                        int foundCount = foundLinks.size();
                                        for (int k = 0; k < foundCount; k++) {
                                            Link link = foundLinks.get(k);
                                            if (link != null) {
                                                // The channel tag makes bind use the view_post
                                                // wording on the button.
                                                link.setChatType("channel");
                                                links.add(link);
                                            }
                                        }
                                    }
                                    // The raw message is stored for every entry, whether or not it
                                    // parsed or contained links, so rawMessages counts messages in
                                    // the same units as the server total.
                                    rawMessages.put(rawMessage);
                                }
                            }

                            if (links.size() > 0) {
                                messagesView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                messagesView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }

                            // The pending queue becomes the same list as the displayed one, so
                            // every loaded link is a fetch candidate.
                            linkAdapter.links = links;
                            linkAdapter.notifyDataSetChanged();
                            // Starts the preview chain with this page's message offset as its step
                            // counter.
                            fetchLinkPreview(loadOffset);

                            LoaderPopupView.getInstance().hide();
                            // loadOffset advances by the count the server reports for this page,
                            // for example from 0 to 30 after a full page.
                            loadOffset += result.optInt("count");

                            // Uses exact equality. If the accumulated count ever passes the total,
                            // allChannelItemsLoaded is never set.
                            if (rawMessages.length() == result.optInt("total")) {
                                allChannelItemsLoaded = true;
                            }
                        } else {
                            LoaderPopupView.getInstance().hide();
                            App.instance.showAlertPopup(
                                    localize("failed_to_fetch_channel_messages"));
                        }
                    }
                });
    }

    @Override
    protected void loadLocalMedia(boolean refresh) {
        // Only direct chats read from the local link store; channels page through
        // loadChannelMessages.
        if (chat == null || chat.isChannel()) {
            return;
        }

        // The link IDs already shown and a batch boundary time are passed to loadRecentLinks with
        // a limit of 20. The boundary is the last link's time converted from microseconds, for
        // example 5,000,000 becomes 5,000 ms. A refresh, a non-numeric time or an empty list uses
        // the current time instead.
        List<String> currentMessageIds = new ArrayList<>();

        Date beforeDate;
        if (links != null && !links.isEmpty()) {
            Link lastImage = null;
            for (Link img : links) {
                lastImage = img;
                String mid = img.getLinkID();
                if (mid != null && !mid.isEmpty()) {
                    currentMessageIds.add(mid);
                }
            }
            if (JsonUtils.isLong(lastImage.getMessageTime()) && !refresh) {
                beforeDate = new Date(
                        Long.valueOf(lastImage.getMessageTime()) / 1000);
            } else {
                beforeDate = new Date();
            }
        } else {
            beforeDate = new Date();
        }

        List<Link> newLinks = DatabaseHub.linkManager.loadRecentLinks(
                this.chat.getId(), beforeDate, currentMessageIds, 20);

        // The first load adopts the returned list; later loads append to it.
        if (this.links == null) {
            this.links = newLinks;
        } else {
            this.links.addAll(newLinks);
        }

        if (this.links == null || this.links.size() == 0) {
            messagesView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            messagesView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            linkAdapter.notifyDataSetChanged();

            // When the pending queue has never been created, it is seeded with only the first
            // unfetched link. Binding queues the rest as rows appear.
            if (this.links != null && this.links.size() > 0
                    && linkAdapter.links == null) {

                for (Link link : this.links) {
                    if (!link.isFetched()) {
                        linkAdapter.trackPendingFetch(link);
                        break;
                    }
                }
            }
            // The chain's step counter starts at 0 for local loads.
            fetchLinkPreview(0);
        }
    }

    /* ── Touch / scroll wiring ────────────────────────────────────────────── */

    @Override
    protected void setupScrollListener() {
        // Taps and long presses act only while SharedMediaView is the current screen.
        messagesView.addOnItemTouchListener(new RecyclerTouchListener(
                getContext(), messagesView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View convertView, int touchedPosition) {
                if (!mNavigationView.isCurrentViewInstance(SharedMediaView.class)) {
                    return;
                }

                LinkItemView itemView = (LinkItemView) convertView;
                // While anything is selected or the message action bar is showing, a tap toggles
                // selection instead of opening the link.
                if (selectedLinks.size() > 0
                        || (mNavigationView != null && !mNavigationView.navBar.messageActionBar.isHidden())) {
                    setCellSelected(itemView);
                    return;
                }
                if (itemView.getLinkMessage() != null) {
                    Link linkMediaMessage = itemView.getLinkMessage();
                    if (linkMediaMessage == null
                            || StringHelper.isNullOrEmptyString(linkMediaMessage.getLinkText())) {
                        return;
                    }
                    ChatActionController.getInstance()
                            .openExternalLink(linkMediaMessage.getLinkText(), false);
                }
            }

            @Override
            public void onItemLongClick(View convertView, int touchedPosition) {
                // Channel links cannot be selected with a long press.
                if (chat != null && chat.isChannel()) {
                    return;
                }

                if (!mNavigationView.isCurrentViewInstance(SharedMediaView.class)) {
                    return;
                }

                LinkItemView itemView = (LinkItemView) convertView;
                if (itemView == null) {
                    return;
                }

                setCellSelected(itemView);
                if (delegate != null) {
                    delegate.onSelectionChanged();
                }
            }
        }));

        // Reaching the last fully visible row loads more. The listener fires on every scroll step
        // there, and the channel loader ignores calls while a request is in flight or after the
        // last page.
        messagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lastVisible == linkAdapter.getItemCount() - 1) {
                    if (chat == null) return;
                    if (chat.isChannel()) {
                        loadChannelMessages();
                    } else {
                        loadLocalMedia(false);
                    }
                }
            }
        });
    }

    /* ── Layout ───────────────────────────────────────────────────────────── */

    @Override
    protected void applyLayoutParams() {
        // The cast requires messagesView to carry FrameLayout params. The left margin is zeroed
        // after super has applied the rest.
        super.applyLayoutParams();
        ((FrameLayout.LayoutParams) messagesView.getLayoutParams()).leftMargin = 0;
    }

    /* ── Theme ────────────────────────────────────────────────────────────── */

    @Override
    public void onThemeChanged(String theme) {
        // createAdapter rebuilds the rows so cells pick up the new theme colours. It also drops
        // the old adapter's pending queue and selection mode.
        super.onThemeChanged(theme);
        if (emptyView != null) {
            emptyView.setIllustrationResource(
                    ThemeHelper.getThemedIcon("links_illustration"));
        }
        createAdapter();
    }

    /* ── Cell selection ───────────────────────────────────────────────────── */

    @Override
    protected void setCellSelected(DocumentCell selectedView) {
        // Toggles the row's link in selectedLinks together with its flag, then recomputes
        // selection mode, which stays on while any link is selected or the message action bar
        // shows. A full refresh follows, because a mode change alters the check icon on every row.
        LinkItemView linkItemView = (LinkItemView) selectedView;
        Link linkObject = linkItemView.getLinkMessage();

        if (selectedLinks.contains(linkObject)) {
            selectedLinks.remove(linkObject);
            linkObject.setIsSelected(false);
        } else {
            selectedLinks.add(linkObject);
            linkObject.setIsSelected(true);
        }

        int count = selectedLinks.size();
        if (delegate != null) {
            delegate.onSelectionChanged();
        }
        linkAdapter.selectionMode = count > 0
                || (mNavigationView != null && !mNavigationView.navBar.messageActionBar.isHidden());
        linkAdapter.notifyDataSetChanged();
    }

    @Override
    protected void updateSelectionState() {
        // Recomputes selection mode with the same rule as setCellSelected, without toggling any
        // link, and redraws every row.
        int count = selectedLinks.size();
        linkAdapter.selectionMode = count > 0
                || (mNavigationView != null && !mNavigationView.navBar.messageActionBar.isHidden());
        linkAdapter.notifyDataSetChanged();
    }
}
