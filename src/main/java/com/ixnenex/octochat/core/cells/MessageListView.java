/*
 * Shows a date header above a RecyclerView of message tiles and handles tapping and selecting
 * them. The inner MessageAdapter creates a square MessageCell for media messages and a
 * FileMessageCell row for file and text messages, and passes each one the cell size computed by
 * getSpanCount. When selection mode is active, a tap toggles selection. Otherwise a tap hands the
 * message on: channel lists report an index to the selection listener, and other chats open the
 * message through ChatActionController. Selection lives in two lists: selectedMessages is the
 * record, and selectedCells holds the views currently showing a selected message. onBindViewHolder
 * keeps the two in step as views are recycled.
 */
package com.ixnenex.octochat.core.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.error.DebugLog;
import app.listener.MessageIndexListener;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;

import com.ixnenex.utils.MediaFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.gochat.app.R;

import app.json.DateUtils2;

public class MessageListView extends BaseView {
    /**
     * Both are in dp; getSpanCount divides the available width by their sum to get the column
     * count.
     */
    public static int minCellWidthDp=89;
    public static int cellPaddingDp=0;

    protected MessageAdapter adapter;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager linearLayoutManager;
    protected GridLayoutManager gridLayoutManager;
    /**
     * Holds the cell views currently showing a selected message. clearSelection and
     * removeSelectedCells empty it.
     */
    protected List<MessageCell> selectedCells;
    /**
     * Record of which messages are selected, matched with equals; it outlives recycled cells and
     * decides each cell's selection state when that cell is bound.
     */
    private List<Message> selectedMessages = new ArrayList<>();
    protected LabelView headerView;
    protected MessageIndexListener selectionListener;
    protected ChatModel chatModel;
    /**
     * Pixel side given to every new cell. It is set only as a side effect of getSpanCount and
     * stays 0 when there is no spare width, in which case cells use their default size.
     */
    protected int cellSize;

    public void setNestedScrolling(boolean nestedScrolling) {
        recyclerView.setNestedScrollingEnabled(nestedScrolling);
    }

    private void resetAdapter() {
        // A new adapter brings no cached views, so every cell is created again; callers carry the
        // message list across themselves, as onThemeChanged does.
        adapter = new MessageAdapter();

        recyclerView.setAdapter(adapter);
    }

    public MessageListView(@NonNull Context context){
        super(context);
    }

    public void setChatModel(ChatModel chatModel){
        this.chatModel = chatModel;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        selectedCells = new ArrayList<>();
        headerView = new LabelView(context);
        applyFont(headerView.getLabel(), Typeface.NORMAL, 12, getColor("about_color"));
        headerView.setBackgroundColor(getColor("docs_header"));
        headerView.getLabel().setLetterSpacing(0.02f);
        addView(headerView);

        recyclerView = new RecyclerView(context);
        resetAdapter();
        linearLayoutManager=new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // The column count is computed when the grid manager is built, and that call also sets
        // cellSize before the adapter creates any cell.
        gridLayoutManager = new GridLayoutManager(context, getSpanCount());

        addView(recyclerView);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                MessageCell cell = (MessageCell) view;
                if(cell.getMessage() != null){
                    // Selection mode is on when any message is already selected or the message
                    // action bar is showing; a tap then toggles the tapped cell instead of opening
                    // it.
                    if(selectedMessages.size() > 0 || (mNavigationView != null && !mNavigationView.navBar.messageActionBar.isHidden())){
                        setCellSelected((MessageCell) view);
                    }else{
                        if(chatModel != null && chatModel.isChannel()){
                            // data's lastIndex offsets the adapter position to an index in the
                            // full message set; with lastIndex 40, a tap on position 3 reports 43.
                            if(data != null && data.has("lastIndex")) {
                                position = position + data.optInt("lastIndex");
                            }
                            if(selectionListener != null){
                                selectionListener.onPosition(position);
                            }
                        }else {
                            Message targetMsg = cell.getMessage();
                            if(data != null && data.has("lastIndex")){
                                position = position + data.optInt("lastIndex");
                            }
                            // Non-channel chats open the message directly, passing the same offset
                            // index and the chat model.
                            ChatActionController.getInstance().openMessage(targetMsg, position, chatModel);
                        }
                    }

                }
            }

            @Override
            public void onItemLongClick(View v, int position) {
                // Channels do not offer selection by long press.
                if(chatModel != null && chatModel.isChannel()){
                    return;
                }
                MessageCell cell = (MessageCell)v;
                if(cell != null){
                    setCellSelected(cell);
                }

            }
        }));


        // FOCUS_BEFORE_DESCENDANTS lets this view take focus before its children. Nested scrolling
        // is off, so the list does not take part in a scrolling parent's nested scroll.
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        setNestedScrolling(false);
        layoutViews();
    }


    protected int getSpanCount(){
        // The width is the screen width less the 2dp start margin set in layoutViews, divided by
        // one cell width. On a 400px screen where 1dp is 1px, 398/89 = 4.47, which gives 4
        // columns. The 0.47 leftover spread over 4 columns gives a ratio near 0.118, so cells
        // widen to (int)(89 × 1.118) = 99dp.
        float spanF = 1.0f*(getScreenWidth()-dpToPx(2))/(1.0f*dpToPx(minCellWidthDp+cellPaddingDp));
        // When spanF is 0, cellSize is left unchanged.
        if(spanF != 0){
            int span = (int) spanF;
            float extraSpace = spanF - span;
            double ratio = extraSpace/span;
            if(ratio > 0 ){
                // widen the cells so the leftover width is shared among the columns
                cellSize =  dpToPx((int) (minCellWidthDp*(ratio+1) - cellPaddingDp*2));
            }
        }
        return (int) spanF;
    }

    public void clearSelection(){
        int listSize = selectedCells.size();
        // Only cells still bound to a selected message are in selectedCells, so only these need
        // their overlay cleared. Clearing selectedMessages drops off-screen selections, and
        // rebinding then shows those cells unselected.
        for(int i=0; i<listSize; i++){
            MessageCell cell = selectedCells.get(i);
            cell.setSelection(false);
        }
        selectedCells.clear();
        selectedMessages.clear();
    }


    public void layoutViews(){
        int headerHeight = dpToPx(30);
        int sideMargin = dpToPx(15);
        // The header spans the screen width at 30dp. The list sits directly below it through a top
        // margin of the same height, with the 2dp start margin that getSpanCount subtracts.
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(getScreenWidth(), headerHeight);
        headerView.setLayoutParams(headerParams);
        headerView.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, sideMargin);

        FrameLayout.LayoutParams recParams = new FrameLayout.LayoutParams(getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        recParams.topMargin = headerHeight;
        recParams.setMarginStart(dpToPx(2));
        recyclerView.setLayoutParams(recParams);

    }

    public void removeSelectedCells(){
        int listSize = selectedCells.size();
        for(int i=0; i<listSize; i++){
            MessageCell cell = selectedCells.get(i);
            cell.setSelection(false);
        }
        // Messages are removed by equals from the adapter's list itself, which is the same list
        // object passed to setMessages, so the caller's list shrinks too.
        for(Message message : selectedMessages){
            adapter.messages.remove(message);
        }
        selectedCells.clear();
        selectedMessages.clear();
        // A full refresh is used because the removed rows may be at scattered positions.
        adapter.notifyDataSetChanged();
    }



    public void setMessages(List<Message> messages, boolean list){
        // A true list flag selects the grid manager; false selects the single-column linear one.
        if(list){
            recyclerView.setLayoutManager(gridLayoutManager);
        }else {
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        // The list is kept by reference, not copied, so later changes to it from either side show
        // up after the next notify.
        adapter.messages=messages;

        adapter.notifyDataSetChanged();
    }

    public void setDateHeader(Date date1, Date date2, int type){
        String headerText;
        // Types 0 to 2 pick fixed localized labels. Any other type names the month of date1 and
        // adds date1's year only when date2 falls in a different year.
        switch (type){
            case 0:
                headerText=localize("recent");
                break;
            case 1:
                headerText=localize("last_week");
                break;
            case 2:
                headerText=localize("last_month");
                break;
            default:
                headerText = DateUtils2.getMonthName(DateUtils2.getDateField(date1, "month"));
                int year = DateUtils2.getDateField(date1, "year");
                if(!DateUtils2.isSameYear(date1, date2)){
                    headerText += " " + year;
                }
        }
        headerView.setText(headerText);
    }

    @Override
    public void onThemeChanged(String themeId) {
        super.onThemeChanged(themeId);

        // The adapter is replaced so that cells are built again with the new theme's colors; the
        // same message list is handed to the new adapter.
        if(adapter != null){
            List<Message> messages = adapter.messages;
            if(messages != null){
                resetAdapter();
                adapter.messages=messages;
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setListMargin(int margin) {
        // These params replace the ones from layoutViews. The top margin still clears the 30dp
        // header, but the 2dp start margin becomes the given left and right margin.
        FrameLayout.LayoutParams recParams = new FrameLayout.LayoutParams(getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        recParams.topMargin = dpToPx(30);
        recParams.leftMargin = margin;
        recParams.rightMargin = margin;
        recyclerView.setLayoutParams(recParams);
    }

    public void setSelectionDelegate(MessageIndexListener indexListener){
        this.selectionListener=indexListener;
    }

    private void setCellSelected(MessageCell cell){
        Message message = cell.getMessage();
        // Toggles the cell's message: a selected one is removed from both lists and unmarked, and
        // an unselected one is added, with the cell listed only once. The listener is told of the
        // message either way, but not which way it changed.
        if(selectedMessages.contains(message)){
            selectedMessages.remove(message);
            selectedCells.remove(cell);
            cell.setSelection(false);
        }else{
            selectedMessages.add(message);
            if(!selectedCells.contains(cell)){
                selectedCells.add(cell);
            }
            cell.setSelection(true);
        }
        if(selectionListener != null){
            selectionListener.onMessage(cell.getMessage());
        }
    }

    /**
     * A full-width row for file and text messages: an icon at the start, then a text column with
     * the name above a line that holds the size at its start and the date at its end. It keeps its
     * own rowMessage and returns it from getMessage, because setMessage here does not go through
     * MessageCell.setMessage. As an inner class, it is created through a MessageListView instance,
     * as onCreateViewHolder does.
     */
    public class FileMessageCell extends MessageCell{


        protected ImageView iconView;
        protected FrameLayout sizeContainer;
        protected LinearLayout textContainer;
        protected TextView nameView, sizeView, dateView;
        protected Message rowMessage;

        public FileMessageCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            iconView = new ImageView(context);
            iconView.setImageResource(R.drawable.file_attachment);
            addView(iconView);
            textContainer = new LinearLayout(context);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            addView(textContainer);
            nameView = new TextView(context);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(nameView, 0, 17, getColor("text_color"));
            textContainer.addView(nameView);
            sizeContainer = new FrameLayout(context);
            textContainer.addView(sizeContainer);
            sizeView = new TextView(context);
            sizeView.setSingleLine(true);
            sizeView.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(sizeView, 0, 17, getColor("tab_bar_gray_text"));
            sizeContainer.addView(sizeView);
            dateView = new TextView(context);
            dateView.setSingleLine(true);
            dateView.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(dateView, 0, 17, getColor("tab_bar_gray_text"));
            sizeContainer.addView(dateView);

            // The background and the layout pass come last, once every child exists, because
            // layoutViews sets params on all of them.
            setBackgroundColor(getColor("bottom_sheet_bg"));
            layoutViews();
        }

        @Override
        protected void layoutViews() {
            int iconSizeDp = 25;
            int paddingDp = 10;
            int iconSize = dpToPx(iconSizeDp);
            int padding = dpToPx(paddingDp);

            // Height is getCellSize, so a row is as tall as a grid tile is wide; a 10dp bottom
            // margin separates rows.
            FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getCellSize());
            cellParams.bottomMargin = padding;
            setLayoutParams(cellParams);

            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            iconParams.leftMargin = padding;
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            iconView.setLayoutParams(iconParams);

            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The text column starts past the icon plus padding on both sides of it: 25dp + 2 ×
            // 10dp = 45dp from the start.
            containerParams.leftMargin = iconSize + 2 * padding;
            containerParams.rightMargin = padding;
            containerParams.gravity = Gravity.CENTER_VERTICAL;
            textContainer.setLayoutParams(containerParams);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameView.setLayoutParams(textParams);

            LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sizeContainer.setLayoutParams(textParams2);

            FrameLayout.LayoutParams textParams3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams3.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            sizeView.setLayoutParams(textParams3);

            FrameLayout.LayoutParams textParams4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams4.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            dateView.setLayoutParams(textParams4);
        }

        @Override
        public void setMessage(Message message) {
            // Only "file" and "text" types fill the row; for any other type, the views and
            // rowMessage keep what they held before.
            if("file".equals(message.getMsgType())){
                String fileUrl = MessageBodyHelper.getFileUrl(message);
                File file = new File(fileUrl);
                rowMessage = message;

                try{
                    // A failed size lookup shows "0 kb" and is logged; the extension is appended
                    // in either case.
                    sizeView.setText(CommonUtils.getFileSizeText(file));
                }catch (Exception e){
                    sizeView.setText("0 kb");
                    DebugLog.logError(e);
                }
                sizeView.append(" ." + MediaFileHelper.getUriExtension(Uri.fromFile(file)));
                // msgTime is parsed and divided by 1000 before being used as milliseconds, so a
                // stored value of 5,000,000 becomes 5,000 ms.
                Date date = new Date(Long.parseLong(message.getMsgTime()) / 1000);
                dateView.setText(DateUtils2.formatDateLocalized(date, "dd/MM/yyyy"));
                nameView.setText(fileUrl);
            }else if("text".equals(message.getMsgType())){
                String text = MessageBodyHelper.getMessageText(message);
                nameView.setText(text);
                rowMessage = message;
                sizeView.setText(text);
                // Text rows show the text on both lines and hide the date.
                dateView.setVisibility(View.INVISIBLE);
            }
            layoutViews();
        }

        @Override
        public Message getMessage() {
            return rowMessage;
        }
    }

    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        /**
         * Set directly by setMessages and onThemeChanged; while it is null, getItemCount reports
         * an empty list.
         */
        List<Message> messages;

        /**
         * File and text messages both get a FileMessageCell; every other type gets a square
         * MessageCell.
         */
        public final int viewTypeDefault=0;
        public final int viewTypeText=1;
        public final int viewTypeFile=2;

        public class MessageViewHolder extends RecyclerView.ViewHolder {
            protected MessageCell cell;
            public MessageViewHolder(View view){
                super(view);
                // Every view built by onCreateViewHolder is a MessageCell or a subclass of it, so
                // this cast holds.
                this.cell = (MessageCell)view;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder messageViewHolder, int i) {
            Message message = messages.get(i);
            messageViewHolder.cell.setMessage(message);
            // A recycled cell may still be listed from a previously bound selected message, so it
            // is removed first and added back only if its new message is selected; setSelection
            // then refreshes its overlay.
            boolean selected = selectedMessages.contains(message);
            selectedCells.remove(messageViewHolder.cell);
            if(selected){
                selectedCells.add(messageViewHolder.cell);
            }
            messageViewHolder.cell.setSelection(selected);
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
            MessageCell cell;

            switch (viewType){

                case viewTypeFile:
                case viewTypeText:
                    cell = new MessageListView.FileMessageCell(getContext());
                    break;
                default:
                    cell = new MessageCell(getContext());
            }
            // A cellSize of 0 makes the cell fall back to its default size.
            cell.setCellSize(cellSize);
            return new MessageViewHolder(cell);
        }

        @Override
        public int getItemCount() {
            if(messages == null){
                return 0;
            }
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            Message message = messages.get(position);
            // The literal is compared with equals, so a message with a null type gets the default
            // view type.
            if("file".equals(message.getMsgType())){
                return viewTypeFile;
            }else if("text".equals(message.getMsgType())){
                return viewTypeText;
            }
            return viewTypeDefault;
        }
    }
}
