/*
 * Shows a chat's documents in a list grouped under date sections and lets the user select, delete
 * or open them. Documents come either from the local files database in pages of 20 (after a media
 * permission request) or from the channel service in pages of 30. Both paths append to the shared
 * documents list, which the adapter reads by position. DocumentCell rebuilds a TwoLineCell row for
 * one DbFileMessage and sizes itself by whether its section header shows. Selection lives in
 * selectedDocs, and the scroll listener asks for the next page when the last row is fully visible.
 */
package com.ixnenex.octochat.views.chat.media;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.call2.MediaTransfer;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.listener.MessageActionListener;
import app.listener.PermissionCallback;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;

import com.ixnenex.model.DbFileMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatDocumentsView extends MediaGalleryView {
    /**
     * Channel messages parsed from the service, keyed by the parsed message's mid; a tap falls
     * back to this map, using the document's message id, when the message repository has no match.
     */
    private HashMap<String, Message> channelMessages;
    private DocumentsAdapter documentsAdapter;
    /**
     * Selected documents in the order they were picked; membership is tested with List.contains
     * and removed with List.remove, so DbFileMessage equality decides what counts as the same
     * document.
     */
    private List<DbFileMessage> selectedDocs;
    /**
     * Null until the first load; both the local and the channel loaders append to it, and the
     * adapter, section logic and deletion all index into this same list.
     */
    private List<DbFileMessage> documents;

    public ChatDocumentsView(@NonNull Context context) {
        super(context);
    }

    /**
     * One row: an optional section header strip on top, then a 65dp content area with an optional
     * checkbox, a rounded thumbnail, and two text columns (name plus star, description plus date).
     */
    public class DocumentCell extends TwoLineCell {

    protected ImageView checkIcon;
    protected LabelView sectionHeader;
    protected TextView dateView;
    protected FrameLayout contentContainer;
    protected FrameLayout leftColumn;
    protected FrameLayout rightColumn;
    protected View divider;
    protected ImageView starIcon;
    /**
     * Extra height taken by the section header: 30dp while the header is visible, 0 otherwise;
     * updateLayout sets it and applyRowLayout and the content top margin read it.
     */
    int cellHeight = 0;
    protected ImageView thumbnailView;

    protected DbFileMessage message;

    public DocumentCell(@NonNull Context context) {super(context);}

    /**
     * Creates the header only once; on any later call it just calls hide on the existing header
     * instead of adding a second one.
     */
    private void ensureHeader() {
        if (sectionHeader != null) {
            sectionHeader.hide();
            return;
        }
        sectionHeader = new LabelView(getContext());
        sectionHeader.applyLabelFont(0, 12, getColor("about_color"));
        sectionHeader.setBackgroundColor(getColor("separator_bg"));
        addView(sectionHeader);
    }

    @Override
    protected void initContext(Context context) {
        ensureHeader();
        contentContainer = new FrameLayout(context);
        addView(contentContainer);
        checkIcon = new ImageView(context);
        addView(checkIcon);
        checkIcon.setVisibility(View.INVISIBLE);

        thumbnailView = new ImageView(context);
        // Clips the thumbnail to a rectangle with 12dp rounded corners that follows the view's
        // current size.
        thumbnailView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
            }
        });
        thumbnailView.setClipToOutline(true);
        thumbnailView.setImageResource(ThemeHelper.getThemedIcon("doc"));
        thumbnailView.setBackgroundColor(getColor("bottom_sheet_bg"));
        thumbnailView.setElevation(dpToPx(1));
        contentContainer.addView(thumbnailView);

        divider = new View(context);
        contentContainer.addView(divider);
        divider.setVisibility(View.GONE);
        divider.setBackgroundColor(getColor("gochat_separator"));

        leftColumn = new FrameLayout(context);
        rightColumn = new FrameLayout(context);
        dateView = new TextView(context);
        dateView.setLetterSpacing(0.02f);
        starIcon = new ImageView(context);
        starIcon.setImageResource(ThemeHelper.getThemedIcon("star_orange"));

        // Must run before the removeView calls below, because those inherited views are created by
        // the parent initialisation.
        super.initContext(context);
        removeView(iconHolder);
        removeView(textContainer);
        removeView(separator);
        applyFont(dateView, 6, 12, getColor("grey_color"));
        applyFont(firstText, 6, 17, getColor("navigation_title"));
        applyFont(secondText, 6, 12, getColor("grey_color"));
        // Drops whatever the parent put in textContainer so that it holds only the left column
        // (title and star) and the right column (description and date).
        textContainer.removeAllViews();
        leftColumn.addView(firstText);
        leftColumn.addView(starIcon);
        starIcon.setVisibility(View.INVISIBLE);
        textContainer.addView(leftColumn);
        textContainer.addView(rightColumn);
        rightColumn.addView(secondText);
        rightColumn.addView(dateView);
        contentContainer.addView(textContainer);
        contentContainer.addView(separator);
    }


    @Override
    protected void updateLayout() {
        int e1 = dpToPx(8);
        int e2 = dpToPx(15);
        int checkSize = dpToPx(22);              // 22dp
        int checkMargin = dpToPx(19);
        int thumbW = dpToPx(38);        // Thumbnail Size
        FrameLayout.LayoutParams cellLP;


        if (sectionHeader != null && sectionHeader.getVisibility() == View.VISIBLE) {
            // The cell grows by this header height, which is also used for the content top margin
            // and the checkbox offset. It is reset to 0 while the header is hidden.
            cellHeight = dpToPx(30);
            cellLP = new FrameLayout.LayoutParams(MATCH_PARENT, cellHeight);
            sectionHeader.setLayoutParams(cellLP);
            sectionHeader.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, e2);
            divider.setVisibility(View.VISIBLE);
        } else {
            cellHeight = 0;
            divider.setVisibility(View.GONE);
        }

        // Sets the cell's own height from cellHeight, which the branch above has just updated.
        applyRowLayout();

        /// Container
        int lastPadding = e1;
        if (checkIcon.getVisibility() == View.VISIBLE) {
            // Checkbox
            cellLP = new FrameLayout.LayoutParams(checkSize, checkSize);
            cellLP.setMarginStart(checkMargin);
            // FrameLayout adds the top margin to a vertically centred child, so the checkbox ends
            // up centred on the content area. With a 95dp cell: top = (95-22)/2 + 15 = 51.5dp,
            // centre 62.5dp, which is the centre of the content that spans 30..95dp.
            cellLP.topMargin = cellHeight / 2;
            cellLP.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            checkIcon.setLayoutParams(cellLP);
            // 19dp gap, 22dp checkbox, 19dp gap: 60dp before the content begins.
            lastPadding = (checkMargin + (checkSize + checkMargin));
        }
        cellLP = new FrameLayout.LayoutParams(MATCH_PARENT, dpToPx(65));
        // Content is pushed below the header, which occupies the top cellHeight pixels.
        cellLP.topMargin = cellHeight;
        cellLP.setMarginStart(lastPadding);
        contentContainer.setLayoutParams(cellLP);
        /// Thumbnail
        lastPadding = dpToPx(8);
        cellLP = new FrameLayout.LayoutParams(dpToPx(38), dpToPx(52));
        cellLP.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        cellLP.setMarginStart(lastPadding);
        thumbnailView.setLayoutParams(cellLP);


        /// Text Container
        lastPadding += e2 + dpToPx(38);
        cellLP = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cellLP.gravity = Gravity.CENTER_VERTICAL;
        cellLP.setMarginStart(lastPadding);
        textContainer.setLayoutParams(cellLP);

        /// Left Column
        LinearLayout.LayoutParams ll_lp;
        ll_lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        leftColumn.setLayoutParams(ll_lp);

        // First text
        cellLP = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // The 15+8+15 = 38dp end margin keeps the title clear of the 15dp star and its 8dp end
        // margin.
        cellLP.setMarginEnd(e2 + e1 + dpToPx(15));
        cellLP.gravity = Gravity.START;
        firstText.setLayoutParams(cellLP);
        firstText.setGravity(Gravity.START);

        // Star
        cellLP = new FrameLayout.LayoutParams(e2, e2);
        cellLP.setMarginEnd(e1);
        cellLP.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        starIcon.setLayoutParams(cellLP);

        /// Right Column
        ll_lp = new LinearLayout.LayoutParams(MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightColumn.setLayoutParams(ll_lp);

        // Second Text
        cellLP = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cellLP.gravity = Gravity.START;
        secondText.setLayoutParams(cellLP);
        // Date
        cellLP = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cellLP.gravity = Gravity.END;
        cellLP.setMarginEnd(e1);
        dateView.setLayoutParams(cellLP);
        /// Separator
        cellLP = new FrameLayout.LayoutParams(MATCH_PARENT, getSeparatorHeight());
        cellLP.gravity = Gravity.BOTTOM;
        if(checkIcon.getVisibility() == View.VISIBLE) {
            cellLP.setMarginStart(e1);
        } else {
            // Without the checkbox the separator starts at 38+8+15 = 61dp so it lines up with the
            // text; with the checkbox it starts at 8dp.
            cellLP.setMarginStart(thumbW + e1 + dpToPx(15));
        }
        separator.setLayoutParams(cellLP);

        cellLP = new FrameLayout.LayoutParams(MATCH_PARENT, getSeparatorHeight());
        // The divider spans the full width at the top of the content area and is only visible
        // while the section header is.
        divider.setLayoutParams(cellLP);
    }


    /**
     * A null message is stored but nothing else changes, so the row keeps whatever it showed
     * before. Otherwise fills the date, section label, title, description, thumbnail, checkbox and
     * star, and finishes with updateLayout.
     */
    public void bind(DbFileMessage m, int secType, boolean shouldShowCheck) {
        message = m;
        if(m == null) {
            return;
        }
        String tmp = m.getMessageTime();
        // The stored time is divided by 1000 before being used as milliseconds; Long.parseLong
        // throws on a non-numeric time here, unlike fetchDocuments, which checks it first.
        Date messageDate = new Date(Long.parseLong(tmp) / 1000);
        String date = DateUtils2.formatDateLocalized(messageDate, "dd MMM yyyy");
        dateView.setText(date);
        bindSectionLabel(secType, messageDate);
        String title, path, size, pages, type;
        title = m.getFileName();
        path = m.getFileLocalPath();
        size = m.getFileSize();
        pages = m.getPages();
        type = m.getFileType();
        long fileSize = 0;
        if(JsonUtils.isLong(size)) {
            fileSize = Long.parseLong(size);
        }
        // With no stored file type, the type is taken from the extension of the local path.
        if(type == null || type.isEmpty()) {
            Uri file = Uri.parse(path);
            type = MediaFileHelper.getUriExtension(file);
        }
        String desc = "";
        if(pages != null && !pages.isEmpty()) {
            // The localized template's "$count" is replaced with the formatted page count;
            // Integer.parseInt throws if the stored pages value isn't a number.
            pages = localize("pages_count");
            pages = pages.replace("$count", CommonUtils.formatInt(Integer.parseInt(m.getPages())));
            desc = pages;
        }
        if(fileSize > 0) {
            // Bytes are converted by integer division: 3,500,000 bytes gives 3417 KB and then 3
            // MB, shown as megabytes; 800,000 bytes gives 781 KB; under 1024 bytes gives 0 and
            // nothing is added. The int cast keeps only the low 32 bits of the size.
            int fin = (int) fileSize;
            fin /= 1024 ;
            int mb = fin / 1024;
            if(mb > 0) {
                if(desc.isEmpty()) {
                    desc = desc.concat(CommonUtils.formatInt(mb)).concat(" " + localize("megabytes"));
                } else {
                    desc = desc.concat(" • ").concat(CommonUtils.formatInt(mb)).concat(" " + localize("megabytes"));
                }
            } else if(fin > 0) {
                if(desc.isEmpty()) {
                    desc = desc.concat(CommonUtils.formatInt(fin)).concat(" " + localize("kilobytes"));
                } else {
                    desc = desc.concat(" • ").concat(CommonUtils.formatInt(fin)).concat(" " + localize("kilobytes"));
                }
            }
        }
        // Parts are joined with " • ", so a full description reads like "12 pages • 3 MB • PDF";
        // any part that is missing is skipped without leaving a separator.
        if(type != null && !type.isEmpty()) {
            if(desc.isEmpty()) {
                desc = desc.concat(type.toUpperCase());
            } else {
                desc = desc.concat(" • ").concat(type.toUpperCase());
            }
        }
        String thumb = m.getFilePreview();
        if(thumb != null && !thumb.isEmpty()) {
            String chatType = m.getChatType();
            String chatID = m.getChatID();
            // For channel chats the preview URL is built with the chat id after stripDomain; every
            // other chat passes null in that position.
            if (chatID != null && chatType != null && !chatType.isEmpty() &&
                    chatType.equalsIgnoreCase("channel")) {
                String shortID = MessageHelper.stripDomain(chatID);
                thumb = MediaTransfer.buildDownloadUrl(
                    null,
                    thumb,
                        shortID
                );
            } else {
                thumb = MediaTransfer.buildDownloadUrl(
                    null,
                    thumb,
                        null
                );
            }
        }

        int placeholder;
        // The placeholder is the pdf icon for a case-insensitive "pdf" type and the doc icon
        // otherwise; it is also the image shown while a preview loads.
        if(type != null && type.equalsIgnoreCase("pdf")) {
            placeholder = ThemeHelper.getThemedIcon("pdf");
        } else {
            placeholder = ThemeHelper.getThemedIcon("doc");
        }
        if(thumb != null && !thumb.isEmpty()) {
            ImageLoader.loadWithPlaceholderOverride(thumb, placeholder, thumbnailView);
        } else {
            thumbnailView.setImageResource(placeholder);
        }
        firstText.setText(title);
        secondText.setText(desc);
        if(shouldShowCheck) {
            checkIcon.setVisibility(View.VISIBLE);
            // Reads the flag that setSelection stored in the inherited data object; the adapter
            // calls setSelection before bind so the checkbox matches selectedDocs.
            if (data != null && data.has("isSelected") && data.optBoolean("isSelected")) {
                checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
            } else {
                checkIcon.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
            }
        } else {
            checkIcon.setVisibility(View.INVISIBLE);
        }
        // The star follows the shared static id list on SharedMediaView rather than this view's
        // own selection.
        if(SharedMediaView.selectedMessageIds != null &&
                SharedMediaView.selectedMessageIds.contains(m.getMessageId())) {
            starIcon.setVisibility(View.VISIBLE);
        } else {
            starIcon.setVisibility(View.INVISIBLE);
        }
        updateLayout();
    }

    /**
     * The negative codes come from getSectionType. Any other code shows the upper-cased month name
     * of the document's date without the year, so the same month in two different years gets the
     * same label text.
     */
    protected void bindSectionLabel(int secType, Date date) {
        String title;
        switch (secType) {
            case -3:
                title = localize("recent");
                break;
            case -2:
                title = localize("last_week");
                break;
            case -1:
                title = localize("last_month");
                break;
            default:
                String tmp = DateUtils2.formatDateLocalized(date, "MMMM");
                title = tmp.toUpperCase();
                break;
        }
        if(sectionHeader != null) {
            sectionHeader.setText(title);
        }
    }
    /**
     * Creates the data object on demand so the flag can be stored before the first bind.
     */
    public void setSelection(boolean selected) {
        if(data == null) {
            data = new JSONObject();
        }
        JsonUtils.putObject(data, "isSelected", selected);
    }
    @Override
    protected void applyRowLayout() {

        FrameLayout.LayoutParams cellLP = new FrameLayout.LayoutParams(MATCH_PARENT,
                dpToPx(65) + cellHeight);
        setLayoutParams(cellLP);
    }

    public DbFileMessage getMessage() { return message; }
}
    @Override
    protected void applyLayoutParams() {super.applyLayoutParams();
        // Clears the list's left margin on the layout params object that the parent layout set up.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) messagesView.getLayoutParams();
        lp.leftMargin = 0;
    }
    ///// Platform support
    @Override
    protected void initContext(Context context) {
        // selectedDocs is created here; clearSelection, setCellSelected and the adapter all use it
        // without a null check.
        super.initContext(context);
        selectedDocs = new ArrayList<>();
        emptyView.setTitleDescription(
                localize("no_documents_yet"),
                localize("no_documents_description"));
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("docs_illustration"));
    }

    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);
        if(emptyView != null) {
            emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("docs_illustration"));
        }
        // A fresh adapter makes every row be recreated with the new theme's colours; it starts
        // with selection mode off.
        createAdapter();
    }
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Every time the view reappears, any earlier selection is dropped.
        clearSelection();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }
    @Override
    protected void createAdapter() {
        documentsAdapter = new DocumentsAdapter();
        messagesView.setAdapter(documentsAdapter);
    }

    @Override
    protected void clearSelection() {
        selectedDocs.clear();
        documentsAdapter.selectionMode = false;
        documentsAdapter.notifyDataSetChanged();
    }
    /**
     * Returns the message ids of the selected documents in selection order, skipping null entries
     * and null ids.
     */
    public List<String> getSelectedDocs() {
        List<String> res = new ArrayList<>();
        for(int i = 0; i < selectedDocs.size(); i++) {
            DbFileMessage m = selectedDocs.get(i);
            if(m != null && m.getMessageId() != null) {
                res.add(m.getMessageId());
            }
        }
        return res;
    }
    /**
     * Toggles the cell's document in and out of the selection, updates its flag, and notifies the
     * delegate. Selection mode stays on while anything is selected or while the navigation bar's
     * message action bar is shown; it turns off only when the selection is empty and that bar is
     * hidden or absent. All rows are rebound so checkboxes appear or disappear together.
     */
    protected void setCellSelected(DocumentCell cell) {
        DbFileMessage doc = cell.getMessage();
        int size = 0;
        boolean sel = true;
        if (selectedDocs.contains(doc)) {
            selectedDocs.remove(doc);
            cell.setSelection(false);
        } else {
            selectedDocs.add(doc);
            cell.setSelection(true);
        }
        size = selectedDocs.size();
        if(delegate != null) {
            delegate.onSelectionChanged();
        }
        if (size <= 0) {
            if (mNavigationView == null || mNavigationView.navBar.messageActionBar.isHidden()) {
                sel = false;
            }
        }
        documentsAdapter.selectionMode = sel;
        documentsAdapter.notifyDataSetChanged();
    }
    /// Items Workflow
    @Override
    public void show() {
        // Re-syncs selection mode with the navigation bar whenever the view is shown.
        super.show();
        updateSelectionState();
    }
    /// Local Files
    @Override
    protected void loadLocalMedia(boolean refresh) {
        // Documents are fetched only when the permission is granted; on denial the list is left
        // unchanged.
        PermissionsManager.getInstance().requestMediaPermission(PermissionsManager.FileType.BOTH,
                new PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            fetchDocuments(refresh);
                        }
                    }
                });
    }

    /**
     * The query cutoff is now when the list is empty, or when more is true or the last loaded time
     * is not numeric; otherwise it is the last loaded document's time, divided by 1000 into
     * milliseconds. The scroll listener passes false, so later pages use the last document's time
     * as the cutoff. The ids of all loaded documents are passed along, and at most 20 rows are
     * requested.
     */
    protected void fetchDocuments(boolean more) {
        if(chat == null) { return; }
        Date dt = null;
        List<String> ids = new ArrayList<>();
        if(documents == null || documents.isEmpty()) {
            dt = new Date();
        } else {
            DbFileMessage last = null;
            for (DbFileMessage m : documents) {
                last = m;
                ids.add(m.getMessageId());
            }
            String ts = last.getMessageTime();
            if(JsonUtils.isLong(ts) && !more) {
                long millis = Long.valueOf(ts) / 1000;
                dt = new Date(millis);
            } else {
                dt = new Date();
            }
        }

        List<DbFileMessage> temp = DatabaseHub.filesDatabaseManager.getDownloadedFilesBefore(chat.getId(), dt, ids, 20);
        if (documents == null) {
            // On the first load the returned list itself becomes documents and later pages are
            // appended to it.
            documents = temp;
        } else {
            documents.addAll(temp);
        }
        updateEmptyState();
    }
    public void deleteSelected() {

        // Removes the selected documents from the shown list only; selectedDocs itself is not
        // cleared here.
        int size = selectedDocs.size();
        if(size > 0) {
            for(int i = 0; i < size; i++) {
                DbFileMessage m = selectedDocs.get(i);
                // A selected message that is not in the list removes nothing.
                documents.remove(m);
            }
            documentsAdapter.notifyDataSetChanged();
            // With nothing left, the empty view replaces the list.
            if(documents.size() == 0) {
                messagesView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    private void updateEmptyState() {
        // Switches between the list and the empty view; the adapter is refreshed only when there
        // is something to show.
        if(documents == null || documents.size() == 0) {
            messagesView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            messagesView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            documentsAdapter.notifyDataSetChanged();
        }
    }
    protected void updateSelectionState() {
        // Update the status of the cells so they reflect the state of the parent navigation view
        boolean selection = true;
        if (selectedDocs.size() <= 0) {
            if (mNavigationView == null || mNavigationView.navBar.messageActionBar.isHidden()) {
                selection = false;
            }
        }
        documentsAdapter.selectionMode = selection;
        documentsAdapter.notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  Adapter Handler
    public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentHolder> {
        public class DocumentHolder extends RecyclerView.ViewHolder {
            public DocumentCell cell;
            public DocumentHolder(@NonNull View itemView) {
                super(itemView);
                cell = (DocumentCell) itemView;
            }
        }

        /**
         * When true, every bound row shows its checkbox.
         */
        boolean selectionMode = false;
        public DocumentsAdapter() {
            super();
        }
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
        /**
         * Returns -3, -2 or -1 for the recent, last week and last month sections, or
         * year*100+month for older documents, so each year and month pair gets its own positive
         * code. Whole days come from integer division, so 2.9 days counts as 2 and is recent. A
         * document 5 days old in the previous month skips "last week" and gets a year and month
         * code. A time later than currentDate gives a negative difference and also counts as
         * recent.
         */
        public int getSectionType(int position) {
            int res;
            String tmp = documents.get(position).getMessageTime();
            long time = Long.valueOf(tmp);
            Date docDate = new Date(time / 1000L);
            // currentDate is filled in on first use and then reused, so later section codes are
            // measured from that moment.
            if(currentDate == null) {
                currentDate = new Date();
            }
            long diffTime = (currentDate.getTime() - docDate.getTime());
            // The difference is converted to whole days. Up to 2 days is "recent". Up to 7 days in
            // the same month and year is "last week". The rest of the same month and year is
            // "last month". Older documents fall into a section per year and month.
            long diff = diffTime / (1000 * 60 * 60 * 24);
            int month1 = DateUtils2.getDateField(currentDate, "month");
            int month2 = DateUtils2.getDateField(docDate, "month");
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            int year1 = cal.get(Calendar.YEAR);
            cal.setTime(docDate);
            int year2 = cal.get(Calendar.YEAR);
            if(diff <= 2) {
                res = -3;
            } else if(diff <= 7 && month1 == month2 && year1 == year2) {
                res = -2;
            } else if(month1 == month2 && year1 == year2) {
                res = -1;
            } else {
                res = year2 * 100 + month2;
            }
            return res;
        }
        @Override
        public void onBindViewHolder(@NonNull DocumentHolder holder, int position) {
            // The selection flag is stored before bind, which reads it to pick the checkbox image.
            holder.cell.setSelection(selectedDocs.contains(documents.get(position)));
            // The first row always shows its header; every other row shows one only when its
            // section code differs from the previous row's, so each section is labelled once.
            if(position == 0) {
                int secID = getSectionType(position);
                holder.cell.sectionHeader.setVisibility(View.VISIBLE);
                holder.cell.bind(documents.get(position), secID, selectionMode);
            } else {
                int secID1 = getSectionType(position-1); // previous
                int secID2 = getSectionType(position); // current
                if(secID1 != secID2) {
                    holder.cell.sectionHeader.setVisibility(View.VISIBLE);
                } else {
                    holder.cell.sectionHeader.setVisibility(View.GONE);
                }
                holder.cell.bind(documents.get(position), secID2, selectionMode);
            }
        }



        @Override
        public int getItemCount() {
            // An adapter that is attached before any load reports no rows.
            if(documents == null) {
                return 0;
            } else {
                return documents.size();
            }
        }

        @NonNull
        @Override
        public DocumentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row uses the same cell type; there is one view type.
            return new DocumentHolder(new DocumentCell(getContext()));
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    ///  Chat Screen Callbacks Implementation
    protected SelectionListener delegate;
    @Override
    public void setDelegate(SelectionListener cb) {
        this.delegate = cb;
    }

    /////// Loading the messages from the channel
    protected RequestHandle loadingTask;
    /**
     * Number of raw items received from the service so far, used as the offset for the next page.
     */
    protected int loadOffset;
    /**
     * Set once the list size reaches the server's reported total; no further channel requests are
     * made after that.
     */
    protected boolean allChannelItemsLoaded;
    @Override
    protected void loadChannelMessages() {
        if (loadingTask != null || allChannelItemsLoaded) {
            return;
        }

        if(documents == null) {
            documents = new ArrayList<>();
        }
        if (channelMessages == null) {
            channelMessages = new HashMap<>();
        }
        if(loadOffset == 0) {
            LoaderPopupView.getInstance().showOnMainThread(null);
        }
        loadingTask = ServiceManager.getInstance().syncManager.getChannelMessagesByType(
                chat.getId(), loadOffset, 30,
                String.valueOf(3),
                new JsonObjectListener() {
                    private void handleResponse(JSONObject object) {
                        // Cleared first so that the next page can be requested, whether this
                        // response succeeded or failed.
                        loadingTask = null;
                        // A status of 0 means success; anything else, or a null response, hides
                        // the loader and shows a failure alert.
                        if (object != null && object.optInt("status") == 0) {
                            JSONArray array = object.optJSONArray("data");
                            if (array.length() > 0) {
                                messagesView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                messagesView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject o = array.optJSONObject(i);
                                if (o != null) {
                                    // Each entry is parsed from its message text, creation time
                                    // and delete flag; parsed messages are appended as
                                    // DbFileMessage rows and indexed by mid for opening later.
                                    Message m = MessageFactory.parseMessageWithFlag(
                                            o.optString("message"),
                                            o.optString("created_at"),
                                            o.optBoolean("isDelete"));
                                    if (m != null) {
                                        documents.add(new DbFileMessage(m));
                                        channelMessages.put(m.getMid(), m);
                                    }
                                }
                            }
                            updateEmptyState();
                            // The offset grows by the number of raw entries, including any that
                            // failed to parse.
                            loadOffset += array.length();
                            if(documents.size() == object.optInt("total")) {
                                allChannelItemsLoaded = true;
                            }
                            LoaderPopupView.getInstance().hide();
                        } else {
                            LoaderPopupView.getInstance().hide();
                            App.instance.showAlertPopup(
                                    localize("failed_to_fetch_channel_messages"));
                        }
                    }
                    @Override
                    public void onJsonObject(JSONObject jsonObject) {
                        postToMainThread(()->handleResponse(jsonObject));
                    }
                });
    }

    @Override
    protected void setupScrollListener() {
        messagesView.addOnItemTouchListener(
                new RecyclerTouchListener(
                        this.getContext(),
                        messagesView,
                        new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                DocumentCell c = (DocumentCell) v;
                // While anything is selected or the message action bar is visible, a tap toggles
                // selection instead of opening the file.
                if(selectedDocs.size() > 0 ||
                        (mNavigationView != null && !mNavigationView.navBar.messageActionBar.isHidden())) {
                    setCellSelected(c);
                } else {

                    if (c.getMessage() != null) {
                        String fileId = c.getMessage().getMessageId();
                        // The document is looked up in the message repository by its message id;
                        // for person chats the contact's phone number is passed along, and "N/A"
                        // is used otherwise.
                        Message m = DatabaseHub.messageRepository.findMessageById(fileId);
                        String phone = "N/A";
                        if (chat.getChatType() == ChatModel.ChatType.PERSON) {
                            phone = chat.getContact().getPhoneNumber();
                        }
                        if (chat.isChannel()) {
                            // A channel file found in the repository opens at once; otherwise the
                            // message kept from the channel response is passed to loadMedia and
                            // opened from the message handed back, or an alert is shown when
                            // loadMedia calls onEmpty.
                            if (m != null) {
                                ChatActionController.getInstance().openFileMessage(m, chat.getId(), phone);
                            } else {
                                m = channelMessages.get(fileId);
                                if (m != null) {
                                    String finalPhone = phone;
                                    ChatMessageManager.getInstance().loadMedia(m, new MessageActionListener() {
                                        @Override
                                        public void onEmpty() {
                                            App.instance.showAlertPopup(localize("failed_to_download_media"));
                                        }

                                        @Override
                                        public void onMessageChanged(Message msg, boolean isMe) {
                                            ChatActionController.getInstance().openFileMessage(
                                                    msg, chat.getId(), finalPhone);
                                        }
                                    });
                                }
                            }
                        } else if (m == null || !MediaFileUtils.mediaExists(m.getLocalPath())) {
                            ChatActionController.getInstance().showToast(ThemeHelper.getString("media_not_exist_message"));
                        } else {
                            ChatActionController.getInstance().openFileMessage(m, chat.getId(), phone);
                        }
                    }
                }
            }
            @Override
            public void onItemLongClick(View v, int position) {
                // Long press does nothing in channels, so selection can't start there by long
                // press.
                if(chat != null && chat.isChannel()) {
                    return;
                }
                DocumentCell cell = (DocumentCell) v;
                if(cell == null) {
                    return;
                }
                // setCellSelected already notifies the delegate, so a long press notifies it a
                // second time.
                setCellSelected(cell);
                if(delegate != null) {
                    delegate.onSelectionChanged();
                }
            }
        }));
        messagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int index = -1;
                index = layoutManager.findLastCompletelyVisibleItemPosition();

                if(index == documentsAdapter.getItemCount() - 1) {
                    if(chat != null) {
                        if(chat.isChannel()) {
                            loadChannelMessages();
                        } else {
                            loadLocalMedia(false);
                        }
                    }
                }
            }
        });
    }
}
