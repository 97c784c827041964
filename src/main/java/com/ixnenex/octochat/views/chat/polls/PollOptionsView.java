/*
 * Holds a poll's answer options as a JSONArray of JSONObjects and shows them in a RecyclerView of
 * OptionCell rows, with an add button placed below the list. The add button, the delete buttons
 * inside the cells, and the editor opened by tapping a row all change that array. After each
 * change they reset the adapter's array and call notifyOptionsChanged, which rebinds the rows and
 * reports the array to changeListener. setLimits builds the first rows and needs the adapter to
 * exist already. updateLayout reads availableHeight and the row count to size the list and to
 * place the button under it.
 */
package com.ixnenex.octochat.views.chat.polls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollOptionsView extends BaseView {

    protected RecyclerView optionList;
    protected OptionsAdapter adapter;
    protected IconButton addButton;
    protected JSONArray options;

    private int availableHeight;

    /**
     * These values are overwritten by setLimits(2, 10) during initContext. minOptions blocks
     * deletion and sets the starting row count, and maxOptions caps the add button.
     */
    private int minOptions = 2, maxOptions = 10;
    private OptionActionListener removeListener;
    private FocusDelegate focusDelegate;

    public OptionsChangeListener changeListener;

    public PollOptionsView(@NonNull Context context) {
        super(context);
    }

    private void setupAdapter() {
        adapter = new OptionsAdapter();
        optionList.setAdapter(adapter);
    }

    /**
     * Starts from a new array holding minOptions empty objects and drops any previous rows. Every
     * call to setLimits therefore resets the list.
     */
    private void initOptions() {
        options = new JSONArray();
        for (int i = 0; i < minOptions; i++) {
            JSONObject cell = new JSONObject();
            options.put(cell);
        }
        adapter.options = options;
        adapter.focusDelegate = focusDelegate;
        notifyOptionsChanged();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        optionList = new RecyclerView(context);
        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        optionList.setLayoutManager(manager);
        // The adapter has to exist before setLimits runs further down, because initOptions writes
        // into it.
        setupAdapter();
        optionList.addOnItemTouchListener(new RecyclerTouchListener(context, optionList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a row opens a separate option editor on the controller's view stack. The
                // editor receives the whole array as the other options, along with the tapped
                // row's data object.
                PollOptionView optionView = new PollOptionView(getContext());
                JSONObject data = ((BaseView) view).getData();
                optionView.setOtherOptions(options);
                optionView.setData(data);
                optionView.listener = new PollOptionView.OptionListener() {
                    @Override
                    public void onOptionSaved(JSONObject savedOption) {
                        // A cell opened without data gets replaced by the saved option
                        if (data == null) {
                            // Builds a new array in which only the tapped position is replaced by
                            // the saved option, then swaps that array in everywhere. For example,
                            // if position 1 of 3 is saved, the result is [old0, saved, old2].
                            if (options != null && options.length() > 0) {
                                int len = options.length();
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < len; i++) {
                                    JSONObject _obj = options.optJSONObject(i);
                                    if (i == position) {
                                        array.put(savedOption);
                                    } else {
                                        array.put(_obj);
                                    }
                                }
                                options = array;
                                adapter.options = array;
                                adapter.focusDelegate = focusDelegate;
                                adapter.editTexts = new ArrayList<>();
                                notifyOptionsChanged();
                            }
                        } else {
                            // Here the saved option is not written into the array. The row is only
                            // rebound, so it shows whatever its existing data object now holds.
                            adapter.notifyItemChanged(position);
                        }
                    }
                };
                ChatActionController.getInstance().pushView(optionView, true);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        addView(optionList);

        addButton = new IconButton(context);
        addButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                // New rows are empty objects. At maxOptions the add is refused with a toast
                // instead. With a limit of 10, the eleventh tap shows the message.
                if (options.length() < maxOptions) {
                    JSONObject cell = new JSONObject();
                    options.put(cell);
                    adapter.options = options;
                    adapter.focusDelegate = focusDelegate;
                    adapter.editTexts = new ArrayList<>();
                    notifyOptionsChanged();
                    // Scrolls to the new last row before resizing, so the added row is brought
                    // into view.
                    optionList.scrollToPosition(options.length() -1);
                    updateLayout();
                } else {
                    ChatActionController.getInstance().showToast(localize("max_options_reached"));
                }
            }
        });
        addButton.setIconResource(ThemeHelper.getThemedIcon("new_poll_option"), 0);
        addView(addButton);

        // Runs initOptions through setLimits. Because changeListener is still null at this point,
        // the panel's listener does not hear about the initial rows.
        setLimits(2, 10);
        if (removeListener == null) {
            removeListener = new OptionActionListener() {
                @Override
                public void onRemove(BaseView view, JSONObject data) {
                    // The row index comes from cellPosition, which onBindViewHolder stamps into
                    // each row's data. Data without it cannot be removed.
                    if (data == null || !data.has("cellPosition")) return;
                    JSONArray array = adapter.options;
                    // Removal is ignored once the count is at minOptions. For example, with 3 rows
                    // one delete succeeds and leaves 2, and further deletes do nothing.
                    if (array != null && array.length() > minOptions) {
                        int pos = data.optInt("cellPosition");
                        array = JsonUtils.removeAt(array, pos);
                        options = array;
                        adapter.options = options;
                        adapter.editTexts = new ArrayList<>();
                        notifyOptionsChanged();
                        updateLayout();
                    }
                }
            };
        }
    }

    /**
     * Each row counts as 80dp. When a height is known, the list gets that height minus 80dp, and
     * it shrinks to fit its rows when they need less. With 500dp and 3 rows, the cap is 420dp and
     * the rows need 240dp, so the list is 240dp. With 6 rows they need 480dp, so the list stays at
     * 420dp and scrolls. When the height is unknown or too small to leave room, the list takes the
     * full height of its rows.
     */
    protected void updateLayout() {
        int buttonSize = dpToPx(80);
        int addBtnHeight = dpToPx(50);
        int count = options.length();

        int mh = availableHeight;
        int listH;
        if (mh == ViewGroup.LayoutParams.WRAP_CONTENT) {
            listH = count * buttonSize;
        } else {
            listH = mh - 0 - buttonSize;
        }
        if (listH < 0) listH = count * buttonSize;

        int contentH = count * buttonSize;
        if (contentH <= listH) listH = contentH;

        // The cast expects the list to already carry FrameLayout layout parameters.
        FrameLayout.LayoutParams rvParams = (FrameLayout.LayoutParams) optionList.getLayoutParams();
        rvParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rvParams.height = listH;
        rvParams.topMargin = 0;
        optionList.setLayoutParams(rvParams);

        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(dpToPx(80), addBtnHeight);
        // The add button's top margin equals the list height, so the button sits directly under
        // the last visible row.
        btnParams.topMargin = listH;
        btnParams.gravity = Gravity.CENTER_HORIZONTAL;
        addButton.setLayoutParams(btnParams);
        addButton.setIconSize(dpToPx(40), dpToPx(40), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    }

    /**
     * Does nothing before the adapter exists. After that, it rebinds every row and then hands the
     * adapter's array to changeListener.
     */
    public void notifyOptionsChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (changeListener != null) {
                changeListener.onOptionsChanged(adapter.options);
            }
        }
    }

    /**
     * Returns the adapter's own array rather than a copy, or a new empty array when there is no
     * adapter.
     */
    public JSONArray getChosenOptions() {
        JSONArray array = new JSONArray();
        if (adapter != null)
            array = adapter.options;
        return array;
    }

    public void setLimits(int min, int max) {
        minOptions = min;
        maxOptions = max;

        initOptions();
    }

    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);
        // Setting a fresh adapter makes the RecyclerView drop its current cells and create new
        // ones, so they pick up the new theme colors. The options array is carried over to the new
        // adapter.
        JSONArray array = adapter.options;
        setupAdapter();
        adapter.options = array;
        adapter.notifyDataSetChanged();
    }

    public void setAvailableHeight(int h) {
        availableHeight = h;
        updateLayout();
    }

    public void setFocusDelegate(FocusDelegate delegate) {
        focusDelegate = delegate;
        adapter.focusDelegate = delegate;
        notifyOptionsChanged();
    }

    public void disableNestedScrolling() {
        optionList.setNestedScrollingEnabled(false);
    }

    public interface OptionsChangeListener {
        void onOptionsChanged(JSONArray options);
    }

    public interface OptionActionListener {
        void onRemove(BaseView view, JSONObject data);
    }

    public interface FocusDelegate {

    }

    protected class OptionCell extends BaseView {

        private FrameLayout container;
        private IconButton icon;

        public EditText textField;
        private IconButton deleteButton;
        private View separator;

        public OptionActionListener removeListener;
        public FocusDelegate focusDelegate;

        public OptionCell(@NonNull Context context) {
            super(context);
        }

        /**
         * Each cell is 80dp tall. The bordered container uses the top 64dp and a 16dp bottom
         * margin. The text field starts after the icon at 16*2+22 = 54dp. It ends 16dp from the
         * edge, or 66dp when the delete button is shown.
         */
        private void layoutViews() {
            int totalHeight = dpToPx(80);
            int deleteSize = dpToPx(20);
            int deleteContainer = dpToPx(50);
            int separatorHeight = getSeparatorHeight();
            int padding = dpToPx(16);
            int iconWidth = dpToPx(22);
            int iconHeight = dpToPx(22);

            FrameLayout.LayoutParams contParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, totalHeight - dpToPx(16)
            );
            contParams.gravity = Gravity.START;
            contParams.bottomMargin = dpToPx(16);
            container.setLayoutParams(contParams);

            FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, totalHeight
            );
            tvParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            tvParams.setMarginStart(padding * 2 + iconWidth);
            // This check runs only when layoutViews runs, which is only during initContext. Later
            // calls to hide or show the button in setData do not move the text field.
            if (deleteButton.isHidden()) {
                tvParams.setMarginEnd(padding);
            } else {
                tvParams.setMarginEnd(padding + deleteContainer);
            }
            textField.setLayoutParams(tvParams);
            textField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams icParams = new FrameLayout.LayoutParams(iconWidth, iconHeight);
            icParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            icParams.setMarginStart(padding);
            icon.setLayoutParams(icParams);
            icon.setIconSize(iconWidth, iconHeight, Gravity.CENTER);

            FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(deleteContainer, deleteContainer);
            btnParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            deleteButton.setLayoutParams(btnParams);
            deleteButton.setIconSize(deleteSize, deleteSize, Gravity.CENTER);

            FrameLayout.LayoutParams sepParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight
            );
            sepParams.topMargin = totalHeight - separatorHeight;
            separator.setLayoutParams(sepParams);

            setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            container = new FrameLayout(context);
            GradientDrawable border = new GradientDrawable();
            border.setColor(getColor("app_bg"));
            int strokeWidth = dpToPx(1);
            border.setStroke(strokeWidth, getColor("edit_text_border"));
            border.setCornerRadius(dpToPx(12));
            container.setBackground(border);
            addView(container);

            textField = new EditText(context);
            applyFont(textField, Typeface.NORMAL, 16, getColor("settings_title"));
            textField.setBackgroundColor(Color.TRANSPARENT);
            textField.setInputType(
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            );
            textField.setMaxLines(1);
            textField.setSingleLine(true);
            textField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textField.setHintTextColor(getColor("about_color"));
            container.addView(textField);

            icon = new IconButton(context);
            icon.setIconResource(ThemeHelper.getThemedIcon("poll_option_placeholder"), 0);
            icon.getIcon().setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    outline.setRoundRect(rect, dpToPx(6));
                }
            });
            icon.getIcon().setClipToOutline(true);
            icon.setClickable(false);
            container.addView(icon);


            deleteButton = new IconButton(context);
            deleteButton.setIconResource(ThemeHelper.getThemedIcon("red_remove"), 0);
            deleteButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView view) {
                    // Goes to the outer view's remove listener, not to this cell's removeListener
                    // field, and passes this cell's data so the handler can read cellPosition.
                    if (PollOptionsView.this.removeListener != null) {
                        PollOptionsView.this.removeListener.onRemove(OptionCell.this, data);
                    }
                }
            });
            container.addView(deleteButton);

            separator = new View(context);
            separator.setBackgroundColor(Color.GRAY);
            layoutViews();
        }

        @Override
        public void onThemeChanged(String newTheme) {
            super.onThemeChanged(newTheme);
            GradientDrawable border = new GradientDrawable();
            border.setColor(getColor("app_bg"));
            int strokeWidth = dpToPx(1);
            border.setStroke(strokeWidth, getColor("edit_text_border"));
            border.setCornerRadius(dpToPx(12));
            if (container != null)
                container.setBackground(border);
            if (textField != null) {
                textField.setTextColor(getColor("settings_title"));
                textField.setBackgroundColor(Color.TRANSPARENT);
                textField.setHintTextColor(getColor("about_color"));
            }
            if (separator != null)
                separator.setBackgroundColor(Color.GRAY);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            if (data != null) {
                // An empty or missing name leaves the field's current text unchanged.
                if (!data.optString("name").isEmpty()) {
                    textField.setText(data.optString("name"));
                }
                if (data.optBoolean("hideDelete")) {
                    deleteButton.hide();
                } else {
                    deleteButton.show();
                }
                int pos = -1;
                if (data.has("cellPosition")) {
                    pos = data.optInt("cellPosition");
                }

                String image = data.optString("image");
                String localPath = data.optString("local_path");
                // An image is loaded only when the image key is set. If local_path points to a
                // document that exists, that document is used. Otherwise the image value is turned
                // into a URL by MediaTransfer.buildUrl.
                if (!image.isEmpty()) {
                    String imageName = image;
                    if (!localPath.isEmpty()) {
                        DocumentFile thumbnailFile = DocumentFile.fromSingleUri(getContext(),
                                Uri.parse(localPath));
                        if (thumbnailFile != null && thumbnailFile.exists()) {
                            imageName = localPath;
                        } else {
                            imageName = MediaTransfer.buildUrl(imageName);
                        }
                    } else {
                        imageName = MediaTransfer.buildUrl(imageName);
                    }
                    ImageLoader.loadWithPlaceholderOverride(imageName,
                            ThemeHelper.getThemedIcon("poll_option_placeholder"),
                            icon.getIcon());
                }
            }
        }

        public String getOptionData() {
            return textField.getText().toString();
        }
    }

    public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {

        JSONArray options;
        FocusDelegate focusDelegate;
        OptionActionListener removeListener;
        List<EditText> editTexts = new ArrayList<>();

        OptionsAdapter() {
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            // Together with getItemViewType returning the position, this keeps each row's cell
            // bound to that one position instead of reusing it for other rows.
            holder.setIsRecyclable(false);
            if (options == null || options.length() < 1 || position >= options.length())
                return;
            JSONObject data = options.optJSONObject(position);
            holder.cell.focusDelegate = focusDelegate;
            // Stamps the row's current index into its own data object, which the delete handler
            // later reads. Because of this, the indexes are correct again after each full rebind.
            JsonUtils.putInt(data, "cellPosition", position);
            holder.cell.setData(data);
            holder.cell.textField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Hints are numbered from 1. For example, position 2 shows the hint for "option"
            // followed by 3.
            holder.cell.textField.setHint(localize("option") + " " + CommonUtils.formatInt(position + 1));
            holder.cell.removeListener = removeListener;
            if (editTexts != null) {
                EditText editText = holder.cell.textField;
                if (!editTexts.contains(editText)) {
                }
            }
            // Every row's keyboard action is Next except the last row's, which gets Done.
            if (position == getItemCount() - 1) {
                // Last one
                holder.cell.textField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }

        @Override
        public int getItemCount() {
            if (options == null)
                return 0;
            return options.length();
        }

        @Override
        public int getItemViewType(int position) {
            // RecyclerView asks for the view type before binding, so the first two rows get
            // hideDelete set before setData reads it. This means the first two rows show no delete
            // button. The flag stays on the object even if that object later moves to another
            // position.
            if (position == 0 || position == 1) {
                JSONObject jsonObject = options.optJSONObject(position);
                JsonUtils.putObject(jsonObject, "hideDelete", true);
            }
            return position;
        }

        @NonNull
        @Override
        public OptionsAdapter.OptionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            OptionCell cell = new OptionCell(viewGroup.getContext());
            return new OptionViewHolder(cell);
        }

        public class OptionViewHolder extends RecyclerView.ViewHolder {

            protected OptionCell cell;

            public OptionViewHolder(View itemView) {
                super(itemView);
                cell = (OptionCell) itemView;
            }
        }
    }
}
