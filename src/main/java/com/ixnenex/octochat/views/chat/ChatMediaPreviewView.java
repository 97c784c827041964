/*
 * Shows the images, GIFs and videos picked for sending as swipeable pages with a caption field,
 * contact mentions, a thumbnail strip and per-image editing (crop, text, stickers, filters,
 * drawing). setMedia builds mediaList off the main thread, then hands it to MediaPagerAdapter and
 * the strip. Swipes and strip taps run selectItem, which saves the outgoing caption and points
 * photoEditor and photoEditorView at the new page. Edit layers live in each page's PhotoEditor and
 * pass through EditStateStore when the attach button leaves and setMedia runs again. Send copies
 * and checks videos, then collectEditedMedia rewrites edited images and passes the list, sorted by
 * index, to listener.
 */
package com.ixnenex.octochat.views.chat;

import app.editor.DrawingEditorView;
import app.editor.EditorLayers;
import app.editor.FilterAdapter;
import app.editor.ImageEditView;
import app.editor.OnFilterSelectedListener;
import app.editor.StickerPopup;
import app.editor.TextEditView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.util.CommonUtils;

import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.VideoAttachmentView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.MediaStripView;
import com.ixnenex.octochat.views.chat.components.MentionSuggestionView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaStorageUtils;

import app.image.ImageLoader;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.OnSaveBitmap;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;
import ja.burhanrashid52.photoeditor.EditState;
import ja.burhanrashid52.photoeditor.EditStateStore;

import ja.burhanrashid52.photoeditor.shape.ShapeAndPaint;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import app.call2.VideoUploadManager;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonUtils;
import app.error.DebugLog;
import app.config.ThemeHelper;
import app.touch.RecyclerTouchListener;
import app.mention.MentionInfo;
import app.mention.MentionParser;
import app.mention.TagEditText;
import com.ixnenex.octochat.activites.ChatActionController;

/**
 * The view is its own ViewPager page listener, its own caption editor-action listener and the nav
 * bar listener, so swipes arrive in onPageSelected and onPageScrolled, the keyboard done key in
 * onEditorAction, and tool taps in onNavBarClick.
 */
public class ChatMediaPreviewView extends NavBarMenuView implements PagerBaseAdapter.NavBarListener, ViewPager.OnPageChangeListener, android.widget.TextView.OnEditorActionListener{

    /**
     * Receives the final media array once every item has reached the output. Entries are sorted by
     * their index key and carry image, caption and tags, plus flags such as wasEdited, isImage and
     * cropped, and, for videos, duration and compression paths.
     */
    public interface OnMediaChangedListener {
        void onMediaChanged(JSONArray media);
    }
    private static final String TAG = ChatMediaPreviewView.class.getSimpleName();
    /**
     * Target chats, read in viewWillAppear. Any channel among them raises the caption limit to
     * 1024, and their group, broadcast or sender names form the receivers label.
     */
    public List<ChatModel> chats;
    public OnMediaChangedListener listener;
    /**
     * One JSONObject per picked item, built by setMedia with image, index, isSelected and caption.
     * Later steps add tags, cropped, isImage, duration and compression keys.
     * pagerAdapter.mediaArray points at this same array, so changes here are what the pages bind.
     */
    protected JSONArray mediaList;
    /**
     * Position whose caption is currently in captionEditor. selectItem writes the caption back to
     * this position before moving it, so the editor text always belongs to the item at
     * currentIndex.
     */
    protected int currentIndex = 0;
    protected ViewPager pager;
    protected MediaPagerAdapter pagerAdapter;
    /**
     * Editor of the selected page. selectItem, onPageScrolled and onNavBarClick reassign it
     * together with photoEditorView, and the crop, text, sticker, drawing and undo callbacks all
     * act through these two fields.
     */
    PhotoEditor photoEditor;
    PhotoEditorView photoEditorView;
    /**
     * Last page view looked up. selectItem, onNavBarClick, hasUnsavedEdits and collectEditedMedia
     * all reassign it, so after a scan over all pages it holds the last page visited, not
     * necessarily the visible one.
     */
    MediaItemView currentItem;
    com.ixnenex.octochat.views.chat.components.MediaItemView currentThumbnail;
    /**
     * The image string of the selected item. It is the source URI given to the crop, text, drawing
     * and filter screens, and the crop cancel path writes it back into the item to undo a changed
     * image.
     */
    String currentImage;
    protected MediaStripView.MediaAdapter thumbnailAdapter;
    protected MediaStripView thumbnailStrip;
    protected FrameLayout bottomContainer;
    protected FrameLayout captionContainer;
    protected TagEditText captionEditor;
    /**
     * Set once the caption reaches its limit so the max-length toast is shown only once; it is
     * reset only in initContext.
     */
    protected boolean maxLengthWarned;
    protected IconButton sendButton;
    protected IconButton attachButton;
    protected TextView charCounter;
    protected FrameLayout arrowContainer;
    protected ImageView arrowIcon;
    protected TextView nameView;
    /**
     * Set by the mention watcher on every text change. onSelectionChange clears it, so a cursor
     * move caused by typing is passed through instead of being snapped to a mention edge.
     */
    protected boolean captionEdited;
    protected String receiversName;
    protected GradientDrawable captionBackground;
    /**
     * Maps each video image string to an info object. setMedia seeds each with isCompressed false;
     * at send, outputFile and inputFile found here are copied onto the item as compressionPath and
     * internalPath.
     */
    private JSONObject compressionInfo;
    /**
     * Video image strings collected by setMedia; the send button hands them to VideoUploadManager
     * to be copied into cache before any check runs.
     */
    private JSONArray videoPaths;
    /**
     * Snapshots of the current page's added views and strokes, retaken at every nav bar click, so
     * a cancelled text, drawing or crop session can put the page back as it was before the click.
     */
    CopyOnWriteArrayList undoViews;
    CopyOnWriteArrayList undoDraws;
    /**
     * Background threads for loading and sending. Starting a new one interrupts and drops the
     * previous one, and a back press does the same for sendThread.
     */
    private Thread loadThread;
    private Thread sendThread;
    private RecyclerView filterList;
    FilterAdapter filterView;
    /**
     * Caption limit: 256 by default, 1024 when any target chat is a channel. It feeds both the
     * LengthFilter on captionEditor and the remaining-characters counter.
     */
    private int maxCaptionLength = 256;
    /**
     * Toggle for the filter tool: true means the next tap opens the list, false means it closes
     * it. Other paths hide the list without changing this flag, so after such a hide the next tap
     * only hides again and sets the flag back.
     */
    protected boolean filterShown = true;
    /**
     * Suggestion list shown above the bottom panel while a mention is being typed;
     * setupTaggingLayout gives it the contacts, and picking one inserts a tag into the caption.
     */
    protected MentionSuggestionView vcardSuggestions;
    public ChatMediaPreviewView(Context context) {
        super(context);
    }



    /**
     * Reapplies the filter held in the one-element array to the given editor. NONE is skipped, and
     * an exception from setFilterEffect is printed and swallowed so a failing filter does not stop
     * the calling edit flow.
     */
    final void applyFilter(PhotoFilter[] filterType, PhotoEditor photoEditor, boolean addFilter) {
        if (filterType[0] != PhotoFilter.NONE) {
            try {
                if (addFilter) {
                    photoEditor.setFilterEffect(filterType[0]);
                } else {
                    photoEditor.setFilterEffect(filterType[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onPhotoEdited(final PhotoEditor photoEditor) {
    }

    /**
     * Switches the nav bar between editing and default mode: the undo button shows when the editor
     * view has any layer (EditorLayers.isEmpty is false) and hides otherwise.
     */
    private void updateHistoryButtons(final PhotoEditor photoEditor, final PhotoEditorView photoEditorSource) {
        if (!EditorLayers.isEmpty(photoEditorSource)) {
            showEditingNavigation();
        }
        else
        {
            showDefaultNavigation();
        }
    }

    /**
     * Shows or hides the attach button, then relays out, because relayoutViews gives the caption
     * field a 56dp start margin when the button is shown and 16dp when it is hidden.
     */
    public void setControlsVisible(boolean isVisible)
    {
        if (attachButton!= null)
        {
            if (isVisible)
            {
                attachButton.show();
            }
            else
            {
                attachButton.hide();
            }
        }
        relayoutViews();
    }

    /**
     * Returns true at the first page with layers or a crop; a filter alone does not count here,
     * though it does count in collectEditedMedia. It indexes every page through getItemAt, which
     * relies on all pages being bound; setMedia sets the offscreen limit to the list length for
     * that.
     */
    private boolean hasUnsavedEdits() {
        boolean hasEdits = false;
        int size = pager.getAdapter().getCount();
        for (int i = 0; i < size; ++i) {
            currentItem = pagerAdapter.getItemAt(i);
            PhotoEditorView photoEditorView = currentItem.getPhotoEditorView();
            PhotoEditor photoEditor = currentItem.getPhotoEditor();
            if (!EditorLayers.isEmpty(photoEditorView) || currentItem.isCropped()) {
                hasEdits = true;
                break;
            }
        }
        return hasEdits;
    }

    /**
     * Cancel path of the text and drawing screens: brings this screen back, detaches each view
     * snapshotted in undoViews from its current parent, re-attaches it to the current editor view,
     * then refreshes the undo button.
     */
    private void restoreUndoViews() {
        ChatActionController.getInstance().showScreen(this, true);
        for (View v : (CopyOnWriteArrayList<View>) undoViews) {
            // A view can have only one parent, so it must be detached before EditorLayers.restore
            // adds it again, or adding it would fail.
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            EditorLayers.restore(photoEditorView, v);
        }
        updateHistoryButtons(photoEditor, photoEditorView);
    }

    /**
     * Replays strokes and views returned by an editor screen, or saved in EditStateStore, onto one
     * page. preview is non-null only when called from restoreEditorStates; editor screen callbacks
     * pass null.
     */
    final void restoreEdits(PhotoEditor editor, PhotoEditorView editorView, List<ShapeAndPaint> draws, List<View> views, Bitmap preview) {
        if (draws != null) {
            // Strokes already on the view are moved to the top of the stack instead of being
            // duplicated.
            ArrayList<ShapeAndPaint> strokes = EditStateStore.getInstance().copyStrokes(draws);
            // Brush drawing is switched on and off around the re-adding of strokes.
            editor.setBrushDrawingMode(true);
            // Removing before pushing keeps each stroke on the stack once; a stroke not yet there
            // is just pushed. Copies are pushed in list order, so the last one ends on top.
            for (ShapeAndPaint stroke : strokes) {
                EditorLayers.strokes(editorView).remove(stroke);
                EditorLayers.strokes(editorView).push(stroke);
            }
            editor.setBrushDrawingMode(false);
        }
        // Views that are FrameLayouts are detached first since a view may have only one parent;
        // the type check then keeps text layers only.
        if (views != null && views.size() > 0) {
            for (View view : views) {
                if (view.getParent() != null && view instanceof FrameLayout) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // Only text views are re-added. Other types are skipped here.
                if (EditorLayers.typeOf(view) == ViewType.TEXT) {
                    EditorLayers.restore(editorView, view);
                }
            }
        }
        // A null preview means the edits came from an editor screen, so onPhotoEdited runs;
        // replays from saved state skip it.
        if (preview == null) {
            onPhotoEdited(editor);
        }
        updateHistoryButtons(editor, editorView);
    }

    /**
     * Moves the selection to index. The caption and tags must be stored on the old currentIndex
     * before it changes. Data refreshes use index, but the editor fields follow
     * pager.getCurrentItem(); from a strip tap, the later pager move fires onPageSelected, which
     * runs this again with both in step.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void selectItem(int index, String path) {
        // Nothing to do until setMedia's background build has published mediaList.
        if (mediaList == null) {
            return;
        }
        // extractTaggedText splits the editor content into plain caption text and a tags object;
        // both are kept on the item being left so they survive the switch.
        Pair<String, JSONObject> captionTags = MentionParser.extractTaggedText(captionEditor);
        String captionText = captionTags.first;
        JSONObject tags = captionTags.second;
        JsonUtils.putString(mediaList.optJSONObject(currentIndex), "caption", captionText);
        JsonUtils.putJsonObject(mediaList.optJSONObject(currentIndex), "tags", tags);

        currentIndex = index;
        // Exactly one item ends with isSelected true; the strip is notified at the end so its
        // marks follow.
        for (int i = 0; i < mediaList.length(); i++) {
            JsonUtils.putObject(mediaList.optJSONObject(i), "isSelected", false);
        }
        JsonUtils.putObject(mediaList.optJSONObject(index), "isSelected", true);
        // An empty path means the image did not change; the crop callbacks pass the cropped URI
        // string, which replaces the image and marks the item as cropped. path must not be null.
        if (!path.equals("")) {
            JsonUtils.putString(mediaList.optJSONObject(index), "image", path);
            JsonUtils.putObject(mediaList.optJSONObject(index), "cropped", true);
        }
        thumbnailStrip.scrollToPosition(index);

        thumbnailAdapter = thumbnailStrip.getListAdapter();
        String caption = mediaList.optJSONObject(index).optString("caption");
        // setText fires the caption watchers, so the counter and the mention suggestions update
        // for the new item's caption; the cursor is then placed at its end.
        captionEditor.setText(caption);
        captionEditor.setSelection(caption.length());
        currentImage = mediaList.optJSONObject(index).optString("image");
        currentItem = pagerAdapter.getItemAt(pager.getCurrentItem());
        currentThumbnail = thumbnailAdapter.getItemView(pager.getCurrentItem());
        // The filter list belongs to one page, so it is hidden on every switch, and brush drawing
        // is turned off on the new page's editor.
        if (currentItem != null) {
            setFilterListVisible(false);
            photoEditor = currentItem.getPhotoEditor();
            photoEditorView = currentItem.getPhotoEditorView();
            // Brush drawing is switched off on the newly selected page's editor.
            photoEditor.setBrushDrawingMode(false);
        }
        // Rebinding lets the page pick up a changed image, such as the URI a crop has just stored.
        MediaItemView itemView = pagerAdapter.getItemAt(index);
        if (itemView != null) {
            itemView.setData(mediaList.optJSONObject(index));
        }
        thumbnailStrip.notifyDataSetChanged();
    }


    /**
     * Adds item i to outputArray, at once or after its edited image is saved, and calls
     * listener.onMediaChanged when the array reaches mediaList's length. Saves finish in
     * callbacks, so items may arrive out of order; sorting by index restores it. Example: three
     * items, item 1 edited: items 0 and 2 go in at once, item 1 in onSuccess, and that third entry
     * triggers the sort and callback.
     */
    private void collectEditedMedia(int i, JSONArray outputArray) {
        currentItem = pagerAdapter.getItemAt(i);
        try {
            boolean wasEdited = false;
            // An item counts as edited when it has layers, a filter or was cropped. Only edited
            // still images are written out again through saveImage. Everything else is passed on
            // as it stands.
            if (!EditorLayers.isEmpty(currentItem.getPhotoEditorView()) || currentItem.isCropped()
                    || currentItem.getSelectedFilter() != PhotoFilter.NONE) {
                wasEdited = true;
            }
            JSONObject media = mediaList.getJSONObject(i);
            if (media != null && media.has("image")) {
                // Each item with an image is first copied into app storage; for edited images this
                // copy is the file that saveImage overwrites with the flattened result.
                String tempPath = MediaFileHelper.copyToAppStorage(Uri.parse(media.optString("image")), "image", true);
                if (media.optBoolean("isImage") && wasEdited) {
                    boolean finalWasEdited = wasEdited;
                    // onSuccess stores the written path as the item's image and sets wasEdited
                    // before adding the item.
                    currentItem.saveImage(tempPath, new PhotoEditor.OnSaveListener() {
                        @Override
                        public void onSuccess(@NonNull String imagePath) {
                            try {
                                media.put("image", imagePath);
                                media.put("wasEdited", finalWasEdited);
                                outputArray.put(media);
                                // Whichever item arrives last, directly or from a save callback,
                                // hides the loader and fires the listener with the list sorted by
                                // index.
                                if (outputArray.length() == mediaList.length()) {
                                    LoaderPopupView.getInstance().hide();
                                    JSONArray sortedArray = JsonUtils.sortByStringKey(outputArray, "index", true);
                                    listener.onMediaChanged(sortedArray);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            exception.printStackTrace();
                        }
                    });
                } else {
                    outputArray.put(media);
                    if (outputArray.length() == mediaList.length()) {
                        LoaderPopupView.getInstance().hide();
                        JSONArray sortedArray = JsonUtils.sortByStringKey(outputArray, "index", true);
                        listener.onMediaChanged(sortedArray);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void confirmDiscard() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.create(context).setTexts(
                        localize("discard_photo_q"),
                        "",
                        localize("no"),
                        localize("discard"))
                .setMaxWidth(dpToPx(40))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onConfirm(PopupFactory.PopupItem popupItem) {
                        // Uses the bound page views in pagerAdapter.items, not mediaList, to find
                        // cropped items.
                        for (int i = 0; i < pagerAdapter.items.size(); ++i) {
                            MediaItemView itemView = pagerAdapter.items.get(i);
                            if (itemView.isCropped()) {
                                String imagePath = itemView.getData().optString("image");
                                if (imagePath.startsWith("file://")) {
                                    imagePath = Uri.parse(imagePath).getPath();
                                }
                                MediaFileHelper.deleteFile(imagePath);
                            }

                        }
                        setNavigationFlag(true);
                    }

                    @Override
                    public void onCancel(PopupFactory.PopupItem popupItem) {

                    }
                }).build());
    }

    /**
     * GONE rather than INVISIBLE, so a hidden filter list takes no space.
     */
    private void setFilterListVisible(boolean visible) {
        if (visible) {
            filterList.setVisibility(VISIBLE);
        } else {
            filterList.setVisibility(GONE);
        }
    }

    /**
     * Snapshots each bound page's added views, strokes and a rendered preview into
     * EditStateStore.states, keyed by image string, before the attach button leaves the screen.
     * Each entry is added inside the saveAsBitmap callback and only when a bitmap arrives.
     */
    protected void saveEditorStates() {
        HashMap<String, EditState> states = new HashMap<String, EditState>();
        int count = pagerAdapter.getItemCount();
        for (int i = 0; i < count; ++i) {
            JSONObject item = mediaList.optJSONObject(i);
            String image = item.optString("image");
            MediaItemView itemView = pagerAdapter.findItemByImage(image);
            // Skips items without an image key and items whose page is not bound yet.
            if (!item.has("image") || itemView==null) {
                continue;
            }

            List views = EditorLayers.addedViews(itemView.getPhotoEditorView());
            Stack<ShapeAndPaint> draws = EditorLayers.strokes(itemView.getPhotoEditorView());
            itemView.getPhotoEditor().saveAsBitmap(new OnSaveBitmap() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    if (bitmap != null) {
                        EditState state = new EditState(views, draws);
                        state.setPreview(bitmap);
                        states.put(item.optString("image"), state);
                    }
                }
            });
        }
        EditStateStore.states = states;
    }

    /**
     * Reapplies states saved by saveEditorStates to pages whose image string matches a key, then
     * clears the store so each state is applied once. setMedia calls it after the pager and strip
     * are filled; pages not bound at that moment get nothing and their state is dropped with the
     * store.
     */
    protected void restoreEditorStates() {
        HashMap<String, EditState> states = EditStateStore.states;
        if (states == null) {
            return;
        }
        int count = pagerAdapter.getItemCount();
        for (int i = 0; i < count; ++i) {
            JSONObject item = mediaList.optJSONObject(i);
            if (item != null) {
                String image = item.optString("image");
                MediaItemView itemView = pagerAdapter.findItemByImage(image);
                if (itemView != null && image != null && states.containsKey(image)) {
                    EditState state = states.get(image);
                    PhotoEditor editor = itemView.getPhotoEditor();
                    PhotoEditorView editorView = itemView.getPhotoEditorView();
                    restoreEdits(editor, editorView, state.getStrokes(), state.getViews(), state.getPreview());
                }
            }
        }
        EditStateStore.states = null;
    }

    /**
     * Builds the whole view tree once: pager, mention suggestions, bottom panel with caption row,
     * receivers row and thumbnail strip, and the filter list. Sizes and positions are all set by
     * relayoutViews at the end.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        maxLengthWarned = false;
        pager = new ViewPager(context);
        pagerAdapter = new MediaPagerAdapter();
        pagerAdapter.host = this;
        pager.setAdapter(pagerAdapter);
        // Swipes come back through onPageScrolled and onPageSelected on this view.
        pager.addOnPageChangeListener(this);
        pager.setBackgroundColor(Color.BLACK);
        addView(pager);

        vcardSuggestions = new MentionSuggestionView(context);
        // Inserts the picked contact as a tag in place of the typed "@query" (from the last '@'
        // before the cursor up to the cursor). Example: text "hi @jo" with cursor 6 gives atIndex
        // 3 with a space before it and beforeAtIndex 2, so the replacement is "@Name " and the
        // text becomes "hi @Name ".
        vcardSuggestions.listener = new MentionSuggestionView.OnVCardSelectedListener() {
            @Override
            public void onVCardSelected(Vcard vcard, String filterText) {

                // Name resolution: the vcard's phone name, else the directory name for the
                // normalized JID.
                if (vcard != null && vcard.getJid() != null) {
                    String contactJid = CommonUtils.normalizeContact(vcard.getJid());
                    String contactName = vcard.getPhoneName();
                    if (contactName == null || contactName.isEmpty()) {
                        contactName = ChatContactManager.getInstance().getDisplayNameFromDirectory(contactJid);
                    }
                    // A name that contains '+' or is missing falls back to the nickname; a found
                    // name without '+' is written back onto the vcard.
                    if (contactName != null && !contactName.contains("+")) {
                        vcard.setPhoneName(contactName);
                    } else {
                        contactName = vcard.getNickName();
                    }
                    if (contactName != null) {
                        TagEditText editor = captionEditor;
                        String name = "@" + contactName;
                        editor.addTaggedItem(name, vcard);
                        editor.addTagText(name);

                        String text = editor.getText().toString();
                        int textLength = text.length();
                        int cursor = editor.getSelectionEnd();

                        // If the cursor lies past the end of the text, nothing is replaced.
                        if (cursor <= textLength) {
                            // Recorre hacia atrás para encontrar el último '@' antes del cursor
                            int atIndex = -1;
                            // The i < length bound keeps the backward scan inside the text.
                            for (int i = cursor - 1; i >= 0 && i < text.length(); i--) {
                                if (text.charAt(i) == '@') {
                                    atIndex = i;
                                    break;
                                }
                            }

                            int beforeAtIndex = atIndex - 1;

                            // Si se encontró el '@' antes del cursor
                            if (atIndex >= 0 && text.charAt(atIndex) == '@') {
                                String replacement;

                                String prefixAt = "@";

                                // Example: "a@jo" with cursor 4 gives atIndex 1 with 'a' before
                                // it, so " @Name " is used and the text becomes "a @Name ".
                                if (atIndex > 0 && text.charAt(atIndex - 1) != ' ') {
                                    // No hay espacio antes del '@', lo insertaremos con espacio a ambos lados
                                    replacement = " " + prefixAt + contactName + " ";
                                } else {
                                    // Example: "@jo" with cursor 3 gives atIndex 0, so "@Name "
                                    // replaces the whole query without a leading space.
                                    if (atIndex == 0) {
                                        // El '@' está en el inicio, lo dejamos sin espacio al frente
                                        replacement = prefixAt + contactName + " ";
                                    } else  {
                                        // beforeAtIndex > 0 means the '@' is at position 2 or later.
                                        // When the '@' is at 1 after a space, this test fails and
                                        // a second leading space is added.
                                        if (beforeAtIndex > 0 && text.charAt(atIndex - 1) == ' ') {
                                            replacement = prefixAt + contactName + " ";
                                        } else {
                                            replacement = " " + prefixAt + contactName + " ";
                                        }
                                    }

                                }

                                // Only the range from the '@' to the cursor is replaced, so any
                                // text after the cursor is kept.
                                String updatedText = new StringBuilder(text)
                                        .replace(atIndex, cursor, replacement)
                                        .toString();

                                editor.setText(updatedText);
                            }
                        }
                    }
                }
                // The suggestion list closes after every pick, also when no tag could be inserted.
                if (vcardSuggestions.isVisible()) {
                    vcardSuggestions.slideOut();
                }
            }
        };
        addView(vcardSuggestions);
        vcardSuggestions.hide();

        // Bottom panel holding the caption row, the receivers row and the thumbnail strip; its top
        // corners are rounded further down.
        bottomContainer = new FrameLayout(context);
        bottomContainer.setBackgroundColor(getColor("app_bg"));
        addView(bottomContainer);

        captionContainer = new FrameLayout(context);
        captionBackground = new GradientDrawable();
        captionBackground.setColor(getColor("app_bg"));
        captionContainer.setBackground(captionBackground);
        bottomContainer.addView(captionContainer);

        // Starts INVISIBLE; the caption watcher shows it when 15 characters remain, and it then
        // takes the attach button's place.
        charCounter = new TextView(context);
        applyFont(charCounter, 0, 14, getColor("about_color"));
        captionContainer.addView(charCounter);
        charCounter.setVisibility(View.INVISIBLE);
        attachButton = new IconButton(context);
        attachButton.setIconResource(ThemeHelper.getThemedIcon("attach_button"), 0);
        captionContainer.addView(attachButton);
        // Rounded 16dp outline; setClipToOutline below makes the caption row's children clip to
        // it.
        captionContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(16));
            }
        });
        // Edit states are saved before leaving, so setMedia can reapply them through
        // restoreEditorStates when media is set again.
        attachButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                saveEditorStates();
                setNavigationFlag(true);
            }
        });
        captionContainer.setClipToOutline(true);
        captionEditor = new TagEditText(context);
        captionEditor.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Temporary 256 limit; viewWillAppear replaces this filter with one built from the
        // chat-dependent limit.
        captionEditor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCaptionLength)});
        captionEditor.setHint(localize("add_legend"));
        captionEditor.setHintTextColor(getColor("about_color"));
        captionEditor.setTextColor(getColor("settings_title"));
        captionEditor.setSingleLine(false);
        captionEditor.setOnEditorActionListener(this);

        GradientDrawable editorBackground = new GradientDrawable();
        editorBackground.setCornerRadius(dpToPx(8));
        editorBackground.setStroke(dpToPx(1), getColor("gochat_separator"));

        applyFont(captionEditor, 0, 16, getColor("settings_title"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            captionEditor.setLineHeight(spToPx(22));
        }
        captionEditor.setBackground(editorBackground);
        captionContainer.addView(captionEditor);
        sendButton = new IconButton(context);
        sendButton.setIconResource(ThemeHelper.getThemedIcon("send_button"), 0);
        // Send runs in stages: show the loader, copy videos to cache on a new thread, then on the
        // main thread check every video's metadata and stop with a toast if any fails, store the
        // current caption, and pass each item through collectEditedMedia. A failed copy only hides
        // the loader.
        sendButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                LoaderPopupView.getInstance().showOnMainThread(null);
                LoaderPopupView.getInstance().cancelTimer();
                // A send already in flight is interrupted and dropped before the new one starts.
                if (sendThread != null) {
                    sendThread.interrupt();
                    sendThread = null;
                }
                sendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        VideoUploadManager.getInstance().copyVideosToCache(videoPaths, new VideoUploadManager.CopyResultListener() {
                            @RequiresApi(api = Build.VERSION_CODES.N)
                            @Override
                            public void onResult(boolean success) {
                                postToMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!success) {
                                            LoaderPopupView.getInstance().hide();
                                            return;
                                        }
                                        // Video checks run only when videos were registered;
                                        // image-only sends go straight to the caption step.
                                        if (mediaList != null && mediaList.length() > 0
                                                && videoPaths != null && videoPaths.length() > 0 && compressionInfo != null) {
                                            int size = mediaList.length();
                                            JSONArray errorArray = new JSONArray();
                                            for (int j = 0; j < size; ++j) {
                                                JSONObject fileObj = mediaList.optJSONObject(j);
                                                String filePath = fileObj.optString("image");
                                                if (isVideoFile(filePath)) {
                                                    boolean isSupportedVideo = false;
                                                    // The cached copy's path is preferred; an empty
                                                    // result means there is no copy and the original
                                                    // string is used.
                                                    String actualPath = VideoUploadManager.getInstance().getLocalCopyPath(filePath);
                                                    if (actualPath.isEmpty()) {
                                                        actualPath = filePath;
                                                    }
                                                    if (actualPath.startsWith("file://")) {
                                                        actualPath = Uri.parse(actualPath).getPath();
                                                        JsonUtils.putString(fileObj, "image", actualPath);
                                                    }
                                                    if (!StringUtils.isNullOrEmpty(actualPath)) {
                                                        try {
                                                            // Fallback chain: the path as given; if that fails
                                                            // and it is a content URI, its resolved file path;
                                                            // then the original item string resolved the same
                                                            // way. If all fail, retriever is null,
                                                            // extractMetadata throws, and the catch marks the
                                                            // video unsupported.
                                                            MediaMetadataRetriever retriever = openMetadataRetriever(actualPath);
                                                            if (retriever==null && actualPath.startsWith("content://")) {
                                                                try {
                                                                    actualPath = MediaStorageUtils.getFilePathFromUri(Uri.parse(actualPath));
                                                                } catch (URISyntaxException e) {
                                                                    DebugLog.logError(e);
                                                                }
                                                                retriever = openMetadataRetriever(actualPath);
                                                            }
                                                            if (retriever==null && filePath.startsWith("content://")) {
                                                                try {
                                                                    actualPath = MediaStorageUtils.getFilePathFromUri(Uri.parse(filePath));
                                                                } catch (URISyntaxException e) {
                                                                    DebugLog.logError(e);
                                                                }
                                                                retriever = openMetadataRetriever(actualPath);
                                                            }

                                                            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                                            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                                                            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                                            // A video passes only when rotation, bitrate and
                                                            // duration are all present and non-empty.
                                                            isSupportedVideo = rotation != null && !rotation.isEmpty()
                                                                    && bitrate != null && !bitrate.isEmpty()
                                                                    && duration != null && !duration.isEmpty();
                                                            // Example: a duration of "5300" gives duration_secs
                                                            // 5 (integer division) and duration_millis 5300.
                                                            if (duration != null && !duration.isEmpty() && JsonUtils.isLong(duration)) {
                                                                long dur = Long.parseLong(duration);
                                                                JsonUtils.putObject(fileObj, "duration_secs", (dur / 1000));
                                                                JsonUtils.putObject(fileObj, "duration_millis", dur);
                                                            }

                                                        } catch (Exception e) {
                                                            isSupportedVideo = false;
                                                        }
                                                    }
                                                    // A single unsupported video fails the whole send.
                                                    if (!isSupportedVideo) {
                                                        errorArray.put(fileObj);
                                                    }
                                                    // Compression output and input paths are attached
                                                    // only for videos that have an info entry.
                                                    if (compressionInfo != null && compressionInfo.has(filePath)) {
                                                        JSONObject videoInfo = compressionInfo.optJSONObject(filePath);
                                                        if (videoInfo != null) {
                                                            JsonUtils.putString(fileObj, "compressionPath", videoInfo.optString("outputFile"));
                                                            JsonUtils.putString(fileObj, "internalPath", videoInfo.optString("inputFile"));
                                                        }
                                                    }
                                                } else {
                                                    // Items that are neither videos nor accessible GIFs
                                                    // are flagged isImage, which collectEditedMedia
                                                    // needs before it saves edited images.
                                                    if (!ImageLoader.isGifAccessible(filePath)) {
                                                        JsonUtils.putObject(fileObj, "isImage", true);
                                                    }
                                                }
                                            }
                                            if (errorArray.length() > 0) {
                                                LoaderPopupView.getInstance().hide();
                                                ChatActionController.getInstance().showToast(localize("file_format_not_supported"));
                                                return;
                                            }
                                        }

                                        Pair<String, JSONObject> captionTags = MentionParser.extractTaggedText(captionEditor);
                                        String captionText = captionTags.first;
                                        JSONObject tags = captionTags.second;

                                        // As in selectItem and onEditorAction, the caption and
                                        // tags of the current item are stored here.
                                        JsonUtils.putString(mediaList.optJSONObject(currentIndex),"caption",captionText);
                                        JsonUtils.putJsonObject(mediaList.optJSONObject(currentIndex), "tags", tags);
                                        if (listener != null) {
                                            JSONArray outputArray = new JSONArray();
                                            // isImage is set again here so image-only sends, which
                                            // skip the video checks, get the flag too.
                                            for (int i = 0; i < mediaList.length(); ++i) {
                                                JSONObject media = mediaList.optJSONObject(i);
                                                String filePath = media.optString("image");
                                                if (!isVideoFile(filePath) && !ImageLoader.isGifAccessible(filePath)) {
                                                    JsonUtils.putObject(media, "isImage", true);
                                                }
                                                collectEditedMedia(i, outputArray);
                                            }
                                        }
                                    }
                                });

                            }
                        });
                    }
                });
                sendThread.start();
            }
        });
        captionContainer.addView(sendButton);
        // Receivers row: arrow icon followed by the chat names.
        arrowContainer = new FrameLayout(context);
        bottomContainer.addView(arrowContainer);
        arrowIcon = new ImageView(context);
        arrowIcon.setImageResource(ThemeHelper.getThemedIcon("right_arrow"));
        // Mirrors the arrow for right-to-left layouts.
        if (isRtlLayout()) {
            arrowIcon.setScaleX(-1);
        }
        arrowContainer.addView(arrowIcon);
        nameView = new TextView(context);
        applyFont(nameView, 0, 12, getColor("about_color"));
        arrowContainer.addView(nameView);
        thumbnailStrip = new MediaStripView(context);
        thumbnailStrip.setCursorMode(false);
        bottomContainer.addView(thumbnailStrip);
        // Stores the caption and refreshes the data through selectItem, then jumps the pager
        // without animation; that jump fires onPageSelected, which runs selectItem again once the
        // pager shows the tapped page.
        thumbnailStrip.setDelegate(new RecyclerTouchListener.ItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onItemClick(View view, int position) {
                com.ixnenex.octochat.views.chat.components.MediaItemView mediaItem = (com.ixnenex.octochat.views.chat.components.MediaItemView) view;
                selectItem(position, "");
                pager.setCurrentItem(position, false);

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // Corner radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners of the bottom panel are rounded by 16dp.
        GradientDrawable backGround = new GradientDrawable();
        backGround.setColor(getColor("app_bg"));

        int cornerRadius = dpToPx(16);
        float[] radii = new float[8];
        radii[0] = radii[1] = cornerRadius;
        radii[2] = radii[3] = cornerRadius;
        radii[4] = radii[5] = 0f;
        radii[6] = radii[7] = 0f;
        backGround.setCornerRadii(radii);
        // Counter rule with remaining = limit − length. With limit 256: 241 characters leave 15
        // and show the counter while hiding the attach button; 240 leave 16 and hide it again; 256
        // leave 0 and show the max-length toast once. Between those points only the number
        // changes.
        captionEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String left = s.toString();
                int remaining = maxCaptionLength - left.length();
                // Emptying the field also hides a visible counter and brings back the attach
                // button.
                if ((remaining == 16 || left.isEmpty()) && charCounter.getVisibility() == View.VISIBLE) {
                    charCounter.setVisibility(INVISIBLE);
                    attachButton.show();
                    relayoutViews();
                } else if (remaining < 16) {
                    charCounter.setText(String.valueOf(remaining));
                    // The counter becomes visible only when remaining is exactly 15.
                    if (remaining == 15) {
                        if (charCounter.getVisibility() != View.VISIBLE) {
                            charCounter.setVisibility(View.VISIBLE);
                            attachButton.hide();
                            relayoutViews();
                        }
                    } else if (remaining == 0) {
                        if (!maxLengthWarned) {
                            maxLengthWarned = true;
                            ChatActionController.getInstance().showToast(localize("caption_max_lenght_msg").replace("$max", String.valueOf(maxCaptionLength)));
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        bottomContainer.setBackground(backGround);
        setBackgroundColor(getColor("app_bg"));

        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        filterList = new RecyclerView(getContext());
        filterList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        filterList.setHasFixedSize(true);
        addView(filterList);
        setFilterListVisible(false);
        // A pool size of 0 for view type 0 stops filter items from being recycled, so each bind
        // gets a fresh view; onNavBarClick repeats this reset.
        filterList.getRecycledViewPool().clear();
        filterList.getRecycledViewPool().setMaxRecycledViews(0, 0);


        relayoutViews();
    }


    /**
     * Returns a retriever bound to filePath, or logs and returns null when creating it or setting
     * the source throws; the send path uses null to try its next path.
     */
    public MediaMetadataRetriever openMetadataRetriever(String filePath)
    {
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            return retriever;
        }
        catch (Exception e)
        {
            DebugLog.logError(e);
        }
        return null;
    }
    /**
     * Used for video and GIF pages, where the editing tools do not apply.
     */
    public void hideNavigationTools() {
        mNavigationView.hideBackButton();
        mNavigationView.hideExtraButton();
        mNavigationView.hideCropButton();
        mNavigationView.hideSearchButton();
        mNavigationView.hideTextToolsButton();
    }

    /**
     * Shows only the back, extra and crop buttons.
     */
    public void showNavigationTools() {
        mNavigationView.showBackButton();
        mNavigationView.showExtraButton();
        mNavigationView.showCropButton();
    }

    /**
     * Recomputes all layout params from dp constants; call it after the counter, attach button,
     * receivers row or strip changes visibility. The stacked height of the bottom panel is summed
     * in additionalHeight, which places the suggestion list and filter list above the panel and
     * becomes the adapter's itemMode.
     */
    public void relayoutViews() {
        int toolbarHeight = dpToPx(56);
        int buttonSize = dpToPx(32);
        int inputHeight = dpToPx(64);
        int arrowSize = dpToPx(10);
        int charCounterSize = dpToPx(25);
        int centerMargin = dpToPx(8);
        int arrowIconSize = dpToPx(12);
        int thumbnailHeight = dpToPx(16);
        int verticalMargin = dpToPx(16);

        // A hidden counter gets zero width so it takes no room in the caption row.
        if (charCounter.getVisibility() != View.VISIBLE) {
            charCounterSize = 0;
        }

        int statusBarHeight = getStatusBarHeight();
        int screenHeight = getScreenHeight(isPortrait());
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.BOTTOM;
        bottomContainer.setLayoutParams(bottomParams);
        bottomContainer.setElevation(dpToPx(20));


        FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, inputHeight);
        captionParams.gravity = Gravity.TOP;
        captionParams.topMargin = 0;

        captionContainer.setLayoutParams(captionParams);


        // The caption field starts after the attach button: 56dp when it is shown, 16dp when it is
        // hidden.
        int attachWidth = dpToPx(56);
        if (attachButton.isHidden()) {
            attachWidth = dpToPx(16);
        }

        FrameLayout.LayoutParams attachParams = new FrameLayout.LayoutParams(attachWidth, inputHeight);
        attachParams.gravity = Gravity.START;
        attachButton.layoutIconWithGravity(dpToPx(17), dpToPx(18), dpToPx(20), Gravity.START | Gravity.CENTER_VERTICAL);

        attachButton.setLayoutParams(attachParams);

        FrameLayout.LayoutParams sendParams = new FrameLayout.LayoutParams(dpToPx(60), inputHeight);
        sendParams.gravity = Gravity.END;
        sendButton.setLayoutParams(sendParams);
        sendButton.layoutIconWithGravity(dpToPx(24), dpToPx(24), dpToPx(20), Gravity.START | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
        inputParams.setMarginStart(attachWidth);
        inputParams.setMarginEnd(dpToPx(60));

        inputParams.gravity = Gravity.CENTER_VERTICAL;

        captionEditor.setLayoutParams(inputParams);
        captionEditor.setPaddingRelative(centerMargin, 0, centerMargin, 0);

        FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(charCounterSize, LayoutParams.WRAP_CONTENT);
        counterParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        counterParams.setMarginStart(dpToPx(16));
        counterParams.setMarginEnd(arrowSize + inputHeight);
        charCounter.setLayoutParams(counterParams);
        charCounter.setGravity(Gravity.CENTER);
        // The receivers row sits below the 64dp caption row plus 16dp, so topOffset is 80dp.
        int topOffset = 0 + (inputHeight + verticalMargin);

        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.topMargin = topOffset;
        arrowContainer.setLayoutParams(arrowParams);

        // With the receivers row hidden (single item), the icon size drops to 0, which also shifts
        // the name view's start margin.
        if (arrowContainer.getVisibility() != View.VISIBLE) {
            arrowIconSize = 0;
        }

        FrameLayout.LayoutParams arrowIconParams = new FrameLayout.LayoutParams(arrowIconSize, arrowIconSize);
        arrowIconParams.setMarginStart(dpToPx(16));
        arrowIconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        arrowIcon.setLayoutParams(arrowIconParams);

        int additionalHeight;

        // Worked height with the strip shown: 80dp + 16dp + 16dp = 112dp, plus the strip's frame
        // height and another 16dp. Without the strip: 80dp − 8dp = 72dp.
        if (thumbnailStrip != null && thumbnailStrip.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, thumbnailHeight);

            nameParams.setMarginStart(dpToPx(16) + arrowIconSize + (centerMargin / 2));
            nameParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            nameView.setLayoutParams(nameParams);
            nameView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            additionalHeight = topOffset + (thumbnailHeight + verticalMargin);
            FrameLayout.LayoutParams stripParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, thumbnailStrip.getFrameHeight());
            stripParams.setMarginStart(dpToPx(16));
            stripParams.setMarginEnd(arrowSize);
            stripParams.topMargin = additionalHeight;
            stripParams.bottomMargin = verticalMargin;

            thumbnailStrip.setLayoutParams(stripParams);
            additionalHeight += (thumbnailStrip.getFrameHeight() + verticalMargin);
        } else {
            additionalHeight = topOffset - centerMargin;
        }

        // Pages read itemMode only when created, so pages made earlier keep the value they were
        // created with.
        pagerAdapter.itemMode = additionalHeight;
        FrameLayout.LayoutParams stripParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        stripParams.gravity = Gravity.BOTTOM;
        stripParams.leftMargin = arrowSize;
        stripParams.rightMargin = arrowSize;
        stripParams.bottomMargin = additionalHeight - centerMargin;
        vcardSuggestions.setLayoutParams(stripParams);

        // The pager fills the screen below a 56dp top bar; the bottom panel is drawn over its
        // lower part.
        FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(getScreenWidth(), getScreenHeight() - dpToPx(56));
        pagerParams.topMargin = dpToPx(56);
        pager.setLayoutParams(pagerParams);

        // The filter list is 70dp high and sits right on top of the bottom panel.
        FrameLayout.LayoutParams filterParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(70));
        filterParams.gravity = Gravity.BOTTOM;
        filterParams.bottomMargin = additionalHeight;
        filterList.setLayoutParams(filterParams);
    }

    /**
     * Rebuilds mediaList from mediaArray off the main thread, then binds pager and strip on the
     * main thread. Null or empty input keeps the current state. Each item gets image, index (its
     * position in the input), isSelected (true only at position 0) and an empty caption; null
     * entries are skipped and leave a gap in the index values.
     */
    public void setMedia(JSONArray mediaArray) {
        if (mediaArray == null || mediaArray.length() == 0) {
            return;
        }
        // Only the newest load is kept; a previous thread is interrupted and dropped.
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }

        loadThread = new Thread((new Runnable() {
            private void toggleControls(JSONArray mediaArray) {
                // A single item hides the strip and the receivers row; the relayoutViews at the
                // end of the load accounts for that.
                if (mediaArray.length() == 1) {
                    thumbnailStrip.setVisibility(GONE);
                    arrowContainer.setVisibility(GONE);
                } else {
                    thumbnailStrip.setVisibility(VISIBLE);
                    arrowContainer.setVisibility(VISIBLE);
                }
            }

            @Override
            public void run() {
                // New containers on every load, so captions and video info from an earlier set are
                // dropped.
                mediaList = new JSONArray();
                postToMainThread(() -> toggleControls(mediaArray));
                videoPaths = new JSONArray();
                compressionInfo = new JSONObject();
                for (int i = 0; i < mediaArray.length(); ++i) {
                    JSONObject media = new JSONObject();
                    JSONObject item = mediaArray.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String image = item.optString("image");
                    if (isVideoFile(image)) {
                        // Only videos that DocumentFile can open are registered for copying and
                        // compression info.
                        DocumentFile file = DocumentFile.fromSingleUri(getContext(), Uri.parse(image));
                        if (file != null) {
                            file.length();
                            videoPaths.put(image);
                            JSONObject compressionData = new JSONObject();
                            JsonUtils.putObject(compressionData, "isCompressed", false);
                            JsonUtils.putJsonObject(compressionInfo, image, compressionData);
                        }
                    }

                    JsonUtils.putString(media, "image", image);
                    JsonUtils.putInt(media, "index", i);
                    if (i == 0) {
                        JsonUtils.putObject(media, "isSelected", true);
                    } else {
                        JsonUtils.putObject(media, "isSelected", false);
                    }
                    JsonUtils.putString(media, "caption", "");
                    mediaList.put(media);
                }
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter gets mediaList itself, not a copy.
                        pagerAdapter.mediaArray = mediaList;
                        pagerAdapter.notifyDataSetChanged();
                        // Keeping every page offscreen keeps all pages bound, which getItemAt and
                        // hasUnsavedEdits index into.
                        pager.setOffscreenPageLimit(mediaList.length());
                        JSONArray itemArray = new JSONArray();
                        for (int i = 0; i < mediaList.length(); ++i) {
                            JSONObject item = mediaList.optJSONObject(i);
                            String imagePath = item.optString("image");
                            // With saved states, each item gets its saved preview under "bitmap"
                            // for the strip; the item is the same object as in mediaList, so the
                            // key lands there too. Without states, the strip gets mediaList
                            // itself.
                            HashMap<String, EditState> savedStates = EditStateStore.states;
                            if (savedStates != null) {
                                EditState state = savedStates.get(imagePath);
                                if (state != null) {
                                    JsonUtils.putObject(item, "bitmap", state.getPreview());
                                }
                                itemArray.put(item);
                            } else {
                                itemArray = mediaList;
                            }
                        }

                        thumbnailStrip.setDataSource(itemArray);
                        thumbnailAdapter = thumbnailStrip.getListAdapter();
                        try {
                            // currentIndex is not reset here, so it keeps its value from before
                            // the load.
                            currentImage = mediaList.getJSONObject(currentIndex).optString("image");
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        // Must run after the pages are bound, since it looks pages up by image
                        // string; it then clears the store.
                        restoreEditorStates();
                        relayoutViews();
                    }
                });
            }
        }));
        loadThread.start();
    }

    /**
     * Sets the caption limit and receivers label from chats, then sets up the editing nav bar. The
     * limit goes back to 256 on each appearance and becomes 1024 if any chat is a channel. A
     * single chat also shows its picture as the avatar.
     */
    @Override
    public void viewWillAppear(Boolean bool) {
        super.viewWillAppear(bool);
        mNavigationView.hideAllBars();
        maxCaptionLength = 256;
        // With no chats, the limit stays 256 and the name label keeps its current text.
        if (chats != null && !chats.isEmpty()) {
            int count = chats.size();
            ArrayList<String> receiversArray = new ArrayList<String>();
            for (int i = 0; i < count; ++i) {
                ChatModel chat = chats.get(i);
                if (chat!= null && chat.mChat!= null && chat.isChannel()) {
                    maxCaptionLength = 1024;
                }
                String selectedReceiver = "";
                if (chat.isGroup()) {
                    selectedReceiver = chat.getGroupName();
                } else if (chat.isBroadcast()) {
                    selectedReceiver = chat.getBroadcastName();
                } else {
                    selectedReceiver = chat.getSenderName();
                }
                receiversArray.add(selectedReceiver);
            }
            if (count == 1) {
                mNavigationView.showAvatar(chats.get(0).mChat.getPictureUrl());
                mNavigationView.setAvatarPosition(true, dpToPx(56), dpToPx(40));
            }
            // A name given earlier through setReceiversName is kept; otherwise the names are
            // joined with the localized comma and a space.
            if (receiversName == null || receiversName.isEmpty()) {
                receiversName = TextUtils.join(localize("comma") + " ", receiversArray);
            }
            nameView.setText(receiversName);

        }
        // The new filter replaces the 256 one from initContext.
        captionEditor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCaptionLength)});

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setCropMode(true);
        mNavigationView.showExtraButton();
        mNavigationView.setTextToolsMode(true);
        mNavigationView.getEditButton().setIconResource(ThemeHelper.getThemedIcon("editing_tools_edit"), 0);
        // The edit button is 40dp square, 8dp from the top and 8dp from the end.
        FrameLayout.LayoutParams editLayout = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40));
        editLayout.topMargin = dpToPx(8);
        editLayout.setMarginEnd(dpToPx(16) / 2);
        editLayout.gravity = Gravity.END;
        mNavigationView.getEditButton().setLayoutParams(editLayout);
        mNavigationView.showCropButton();
        mNavigationView.setEditMode(true);
        isTablet();
    }

    @Override
    public void viewWillDisappear(Boolean bool) {
        super.viewWillDisappear(bool);
        mNavigationView.setAvatarPosition(false, dpToPx(16), dpToPx(40));
    }

    /**
     * Runs on every scroll frame, so the editor fields follow pager.getCurrentItem() during a
     * swipe. Still images get the tools and the undo state; video and GIF pages hide the tools and
     * the filter list.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onPageScrolled(int i, float v, int i1) {
        MediaItemView itemView = pagerAdapter.getItemAt(pager.getCurrentItem());
        photoEditor = itemView.getPhotoEditor();
        photoEditorView = itemView.getPhotoEditorView();
        if (!itemView.getIsVideo() && !itemView.getIsGif()) {
            showNavigationTools();
            updateHistoryButtons(photoEditor, photoEditorView);
        } else {
            setFilterListVisible(false);
            hideNavigationTools();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * selectItem stores the old caption and sets the editor fields for the new page, so the undo
     * button can then be refreshed for it.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onPageSelected(int position) {
        selectItem(position, "");
        updateHistoryButtons(photoEditor, photoEditorView);
    }

    final void showDefaultNavigation() {
        mNavigationView.hideUndoButton();
    }

    final void showEditingNavigation() {
        mNavigationView.showUndoButton();
    }


    /**
     * Null or empty names are ignored, so the joined chat names built in viewWillAppear stay.
     */
    public void setReceiversName(String aReceiver) {
        if (aReceiver != null && !aReceiver.isEmpty()) {
            receiversName = aReceiver;
            if (nameView != null) {
                nameView.setText(receiversName);
            }
        }
    }

    /**
     * Stops any send in flight and hides the loader first. Returns true, consuming back, only when
     * a page has layers or a crop, after opening the discard prompt; otherwise back goes on as
     * usual.
     */
    @Override
    public boolean onBackPressed() {
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
        LoaderPopupView.getInstance().hide();
        if (hasUnsavedEdits()) {
            confirmDiscard();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sizes come from screen width and height, so layout and pages are redone on rotation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        relayoutViews();
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * The current page's added views and strokes, given to the text and drawing screens as their
     * starting state.
     */
    private EditState getHistoryData()
    {
        return new EditState(EditorLayers.addedViews(photoEditorView), EditorLayers.strokes(photoEditorView));
    }
    /**
     * On the keyboard done action, stores caption and tags on the pager's current item. Returning
     * false leaves the action unconsumed so the default handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            final Pair<String, JSONObject> captionTags = MentionParser.extractTaggedText(captionEditor);
            final String captionText = captionTags.first;
            final JSONObject tags = captionTags.second;
            int selectedIndex = pager.getCurrentItem();

            JsonUtils.putString(mediaList.optJSONObject(selectedIndex), "caption", captionText);
            JsonUtils.putJsonObject(mediaList.optJSONObject(selectedIndex), "tags", tags);

        }
        return false;
    }

    /**
     * Handles nav bar ids for the page at currentIndex: 21 crop, 22 text, 24 sticker, 23 filter
     * list, 15 drawing, 26 photoEditor.undo. Any other id goes to the base class unless a page has
     * layers or a crop. Before any branch the filter list is hidden and current views and strokes
     * are snapshotted for cancel paths.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onNavBarClick(int menuItemId, JSONObject itemData) {
        // currentIndex, not the pager position, picks the page here.
        currentItem = pagerAdapter.getItemAt(currentIndex);
        currentThumbnail = thumbnailAdapter.getItemView(currentIndex);
        if (currentItem != null) {
            photoEditor = currentItem.getPhotoEditor();
            photoEditorView = currentItem.getPhotoEditorView();
            setFilterListVisible(false);
            filterList.getRecycledViewPool().clear();
            filterList.getRecycledViewPool().setMaxRecycledViews(0, 0);
            List addedViews = EditorLayers.addedViews(photoEditorView);
            if (addedViews != null) {
                undoViews = new CopyOnWriteArrayList<View>(addedViews);

            }
            Stack<ShapeAndPaint> drawnViews = EditorLayers.strokes(photoEditorView);
            if (drawnViews != null) {
                undoDraws = new CopyOnWriteArrayList<ShapeAndPaint>(drawnViews);
            }
            // One-element array so the filter picker callback can overwrite the value that the
            // text and sticker paths reapply.
            PhotoFilter[] filters = {currentItem.getSelectedFilter()};
            if (menuItemId == 21) {
                // crop
                if (!EditorLayers.isEmpty(photoEditorView)) {
                    // With layers present, they are flattened into a copy of the image first so
                    // the crop screen works on what the user sees; without layers the copy is
                    // cropped directly.
                    ChatActionController.getInstance().closeHost(getContext());
                    LoaderPopupView.getInstance().showOnMainThread(null);
                    // The copy in app storage is what the crop screen opens, and it is deleted
                    // when the crop finishes or is cancelled.
                    String copiedPath = MediaFileHelper.copyToAppStorage(Uri.parse(currentImage),"image", true);
                    currentItem.saveImage(copiedPath, new PhotoEditor.OnSaveListener() {


                        @Override
                        public void onSuccess(@NonNull String imagePath) {
                            LoaderPopupView.getInstance().hide();
                            String imageURl = copiedPath;
                            if (MediaFileHelper.isScopedStorage())
                            {
                                imageURl = "file://" + copiedPath;
                            }
                            ChatActionController.getInstance().editImage(Uri.parse(imageURl), ImageCropView.CropFor.SHARED_IMAGE, new ImageEditView.EditorCallback() {
                                @Override
                                public void onImageSelected(JSONObject params) {
                                    ChatActionController.getInstance().showScreen(ChatMediaPreviewView.this, true);
                                    // On a result, the copy is deleted, the item's image becomes
                                    // the cropped URI with cropped true, and selectItem with the
                                    // URI string stores it. The layers were flattened into the
                                    // copy before cropping.
                                    if (params.has("image")) {
                                        String myImagePath = copiedPath;
                                        MediaFileHelper.deleteFile(myImagePath);
                                        Uri croppedImageUri = (Uri) params.opt("image");
                                        applyFilter(filters, photoEditor,false);
                                        int index = pager.getCurrentItem();
                                        JSONObject item = mediaList.optJSONObject(index);
                                        JsonUtils.putObject(item, "image", croppedImageUri);
                                        JsonUtils.putObject(item, "cropped", true);
                                        currentItem.setData(item);
                                        selectItem(currentIndex, croppedImageUri.toString());
                                        // the cropped image drops all previous draws and added views
                                        photoEditor.clearAllViews();
                                        EditorLayers.clear(photoEditorView);
                                        undoViews = new CopyOnWriteArrayList();
                                        showDefaultNavigation();
                                    }
                                }

                                @Override
                                public void onImagesSelected(JSONArray media) {

                                }

                                @Override
                                public void onCancel() {
                                    // Cancel restores the original image and replays the strokes
                                    // and views snapshotted at the click, so the page returns to
                                    // its pre-crop layers.
                                    ChatActionController.getInstance().showScreen(ChatMediaPreviewView.this, true);
                                    String myImagePath = copiedPath;
                                    MediaFileHelper.deleteFile(myImagePath);
                                    int index = pager.getCurrentItem();
                                    JSONObject item = mediaList.optJSONObject(index);
                                    JsonUtils.putString(item, "image", currentImage);
                                    currentItem.setData(item);
                                    selectItem(currentIndex, "");
                                    // A sublist from 0 to size covers the whole snapshot.
                                    List previousDraws = undoDraws.subList(0, undoDraws.size());
                                    restoreEdits(photoEditor, photoEditorView, previousDraws, undoViews, null);
                                    if (!EditorLayers.isEmpty(photoEditorView)) {
                                        showEditingNavigation();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            LoaderPopupView.getInstance().hide();
                            Log.e("SAVE", "onFailure: ");
                        }
                    });
                } else {
                    // No layers: the plain image copy goes straight to the crop screen, and there
                    // is no undo snapshot to replay on cancel.
                    String copiedPath = MediaFileHelper.copyToAppStorage(Uri.parse(currentImage),"image", true);
                    String imageURl = copiedPath;
                    if (MediaFileHelper.isScopedStorage())
                    {
                        imageURl = "file://" + copiedPath;
                    }
                    ChatActionController.getInstance().editImage(Uri.parse(imageURl), ImageCropView.CropFor.SHARED_IMAGE, new ImageEditView.EditorCallback() {
                        @Override
                        public void onImageSelected(JSONObject params) {
                            ChatActionController.getInstance().showScreen(ChatMediaPreviewView.this, true);
                            String myImagePath = copiedPath;
                            MediaFileHelper.deleteFile(myImagePath);
                            // The copy is deleted before checking the result, so it goes away
                            // whether or not a cropped image came back.
                            if (params.has("image")) {
                                Uri croppedImageUri = (Uri) params.opt("image");
                                applyFilter(filters, photoEditor,false);
                                int index = pager.getCurrentItem();
                                JSONObject item = mediaList.optJSONObject(index);
                                JsonUtils.putObject(item, "image", croppedImageUri);
                                JsonUtils.putObject(item, "cropped", true);
                                currentItem.setData(item);
                                selectItem(currentIndex, croppedImageUri.toString());
                                photoEditor.clearAllViews();
                                EditorLayers.clear(photoEditorView);
                                showDefaultNavigation();
                            }
                        }

                        @Override
                        public void onImagesSelected(JSONArray media) {

                        }

                        @Override
                        public void onCancel() {
                            // Cancel only returns to this screen and deletes the copy, because the
                            // page itself was not changed.
                            ChatActionController.getInstance().showScreen(ChatMediaPreviewView.this, true);
                            String myImagePath = copiedPath;
                            MediaFileHelper.deleteFile(myImagePath);
                        }
                    });
                }
            } else if (menuItemId == 22) {
                // text
                ChatActionController.getInstance().openPhotoEditor(null, getHistoryData(), Uri.parse(currentImage), "", 0xFF00FF00, new TextEditView.TextEditDelegate() {
                    // On apply, the strokes and text views returned by the text screen are
                    // replayed first, then new text is added at size 36 in the chosen color, or in
                    // the fixed default value when the color is 0. An empty string adds no text.
                    // The filter is reapplied afterwards.
                    @Override
                    public void onTextApplied(String text, int textColor, Stack<ShapeAndPaint> draws, List<View> textViews) {
                        ChatActionController.getInstance().showScreen(ChatMediaPreviewView.this, true);
                        restoreEdits(photoEditor, photoEditorView, draws, textViews, null);
                        if (textColor == 0) {
                            textColor = 0xFF00FF00;
                        }
                        TextStyleBuilder textStyleBuilder = new TextStyleBuilder();
                        textStyleBuilder.withTextColor(textColor);
                        textStyleBuilder.withTextSize(36);
                        if (!text.equals("")) {
                            photoEditor.addText(text, textStyleBuilder);
                        }
                        applyFilter(filters, photoEditor, true);

                    }

                    @Override
                    public void onCancel() {
                        // Cancel puts back the views snapshotted at the click.
                        restoreUndoViews();
                    }
                });
            } else if (menuItemId == 24) {
                // sticker
                ChatActionController.getInstance().startSession(getContext(), new StickerPopup.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        // The returned bitmap becomes an image layer, the filter is reapplied, and
                        // the undo button shows.
                        photoEditor.addImage(bitmap);
                        applyFilter(filters, photoEditor, true);
                        showEditingNavigation();
                    }
                });
            } else if (menuItemId == 23) {
                // filter list
                if (filterShown) {
                    // FilterAdapter previews filters on currentImage. Picking one sets it on the
                    // editor and on the page, which makes collectEditedMedia save the page at
                    // send, hides the list and resets the source image to fill its parent.
                    filterView = new FilterAdapter(getContext(), currentImage, new OnFilterSelectedListener() {
                        @Override
                        public void onFilterSelected(PhotoFilter photoFilter) {
                            filters[0] = photoFilter;
                            try {
                                photoEditor.setFilterEffect(filters[0]);
                                currentItem.setSelectedFilter(filters[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setFilterListVisible(false);
                            RelativeLayout.LayoutParams filterParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            photoEditorView.getSource().setLayoutParams(filterParams);
                            showEditingNavigation();
                        }
                    });

                    // The list was hidden at the start of this method, so it is shown again only
                    // on the opening tap.
                    filterList.setAdapter(filterView);
                    setFilterListVisible(true);
                    // false means the list is open, so the next tap closes it.
                    filterShown = false;
                } else {
                    setFilterListVisible(false);
                    filterShown = true;
                }
            } else if (menuItemId == 15) {
                // drawing
                ChatActionController.getInstance().showPhotoEditor(getHistoryData(), Uri.parse(currentImage), new DrawingEditorView.EditCallback() {
                    @Override
                    public void onEditsApplied(Stack<ShapeAndPaint> draws, List<View> textViews) {
                        // Accepted drawing edits are replayed onto this page through restoreEdits;
                        // cancel restores the views snapshotted at the click.
                        ChatActionController.getInstance().showScreen(ChatMediaPreviewView.this, true);
                        restoreEdits(photoEditor, photoEditorView, draws, textViews, null);
                    }

                    @Override
                    public void onCancel() {
                        restoreUndoViews();
                    }
                });
            } else if (menuItemId == 26) {
                // reset edits
                photoEditor.undo();
                // Undoes the last editor action, then refreshes the undo button from the remaining
                // layers.
                onPhotoEdited(photoEditor);
                updateHistoryButtons(photoEditor, photoEditorView);
            } else {
                // Other ids, such as back, ask before discarding layers or crops.
                if (hasUnsavedEdits()) {
                    confirmDiscard();
                } else {
                    super.onNavBarClick(menuItemId, itemData);
                }
            }
        }

    }

    /**
     * Sets caption text; this fires the caption watchers just as typing does.
     */
    public void setLegendText(String legend) {
        captionEditor.setText(legend);
    }

    /**
     * Adds a second caption watcher for mentions next to the counter watcher from initContext, so
     * both run on each change. This one repeats the counter rule without touching the attach
     * button. The selection listener moves the cursor out of a mention.
     */
    public void setupTaggingLayout(List<Vcard> vcards) {
        vcardSuggestions.setVCards(vcards);
        captionEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                captionEdited = true;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                captionEdited = true;
                String left = s.toString();
                int remaining = maxCaptionLength - left.length();
                // Same counter rule as the initContext watcher: hidden at 16 remaining or on empty
                // text, shown at exactly 15, toast once at 0.
                if ((remaining == 16 || left.isEmpty()) && charCounter.getVisibility() == View.VISIBLE) {
                    charCounter.setVisibility(INVISIBLE);
                    relayoutViews();
                } else if (remaining < 16) {
                    charCounter.setText(String.valueOf(remaining));
                    if (remaining == 15) {
                        if (charCounter.getVisibility() != View.VISIBLE) {
                            charCounter.setVisibility(View.VISIBLE);
                            relayoutViews();
                        }
                    } else if (remaining == 0) {
                        if (!maxLengthWarned) {
                            maxLengthWarned = true;
                            ChatActionController.getInstance().showToast(localize("caption_max_lenght_msg").replace("$max", String.valueOf(maxCaptionLength)));
                        }
                    }
                }
                // count 0 means characters were removed and none added. If the cursor now sits on
                // a mention, the whole mention and its tag are removed and the cursor moves to the
                // end; the suggestion step is skipped.
                if (count == 0) {
                    MentionInfo link = captionEditor.linkAt(captionEditor.getSelectionStart());
                    if (link != null && link.rawName != null) {
                        captionEditor.removeLink(link);
                        captionEditor.moveCursorToEnd();
                        captionEditor.removeTaggedItem(link.rawName.toString());
                        return;
                    }
                }
                String textAsString = s.toString();

                // The query runs from the previous mention start to the next mention start, or to
                // the end of the text when there is none.
                int mentionStart = MentionParser.findPreviousMention(captionEditor.getSelectionStart(), s.toString());
                try {
                    int mentionEnd = MentionParser.findNextMention(mentionStart, textAsString);
                    if (mentionEnd == -1) {
                        mentionEnd = textAsString.length();
                    }
                    // Matches slide the list in, no matches slide it out; out-of-range indices
                    // throw and are logged.
                    List<Vcard> filteredVCards = vcardSuggestions.filterVCards(textAsString.substring(mentionStart, mentionEnd));
                    if (filteredVCards != null && filteredVCards.size() > 0 && !vcardSuggestions.isVisible()) {
                        vcardSuggestions.slideIn();
                    } else if ((filteredVCards == null || filteredVCards.size() == 0) && vcardSuggestions.isVisible()) {
                        vcardSuggestions.slideOut();
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty() && vcardSuggestions.isVisible()) {
                    vcardSuggestions.slideOut();
                }
            }
        });
        // Moves the cursor out of a mention to its nearer edge; the cursor is never left inside
        // one. Selections at 0, off any mention, or right after a text change are passed through
        // unchanged.
        captionEditor.selectionListener = new TagEditText.SelectionListener() {
            @Override
            public void onSelectionChange(int start, int end) {
                TagEditText editText = captionEditor;
                MentionInfo mentionInfo = editText.linkAt(start);
                if (mentionInfo == null || start == 0 || captionEdited) {
                    captionEdited = false;
                    editText.notifySelectionChanged(start, end);
                    return;
                }

                // Example: a mention from 4 to 10 has midPoint 7; a tap at 8 moves the cursor to
                // 10, a tap at 5 moves it to 4. An end past the text length is clamped to the
                // length.
                int mentionStart = mentionInfo.start;
                int mentionEnd = mentionInfo.end;

                // Tolerancia: calcular punto medio de la mención
                int midPoint = mentionStart + (mentionEnd - mentionStart) / 2;

                // Si el cursor está en o después del punto medio, mover hacia el final, si no, hacia el inicio
                if (start >= midPoint) {
                    int textLength = editText.getText().length();
                    if (mentionEnd > textLength) {
                        editText.setSelection(textLength, textLength);
                    } else {
                        editText.setSelection(mentionEnd, mentionEnd);
                    }
                } else {
                    if (mentionStart < 0) {
                        editText.setSelection(0, 0);
                    } else {
                        editText.setSelection(mentionStart, mentionStart);
                    }
                }
            }
        };
        relayoutViews();
    }

    /**
     * Selects index, then updates the tools the same way as onPageScrolled, for the pager's
     * current page.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onItemChanged(int index) {
        selectItem(index, "");
        MediaItemView itemView = pagerAdapter.getItemAt(pager.getCurrentItem());
        if (!itemView.getIsVideo() && !itemView.getIsGif()) {
            showNavigationTools();
            updateHistoryButtons(photoEditor, photoEditorView);
        } else {
            setFilterListVisible(false);
            hideNavigationTools();
        }
    }

    /**
     * Pages built from mediaArray. Each bound MediaItemView is also kept in items, which getItemAt
     * sorts by index and findItemByImage scans.
     */
    public class MediaPagerAdapter extends PagerBaseAdapter {
        public JSONArray mediaArray;
        private final int initialIndex = 0;
        public int itemMode = 0;

        public ArrayList<MediaItemView> items = new ArrayList<MediaItemView>();

        public MediaPagerAdapter() {

        }

        public class MediaItemHolder extends PagerBaseAdapter.ItemHolder {
            MediaItemView item;

            public MediaItemHolder(View view) {
                super(view);
                item = (MediaItemView) view;
            }
        }

        @Override
        public int getItemType(int index) {
            return index + initialIndex;
        }

        @Override
        public int getItemCount() {
            return mediaArray != null ? mediaArray.length() : 0;
        }

        /**
         * The page gets the itemMode value current at creation.
         */
        @Override
        public MediaItemHolder createItem(ViewGroup parent, int viewType) {
            MediaItemView item = new MediaItemView(getContext(), itemMode);
            return new MediaItemHolder(item);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.N)
        public void bindItem(PagerBaseAdapter.ItemHolder holder, int position) {
            MediaItemView movie = (MediaItemView) holder.view;
            JSONObject data = mediaArray.optJSONObject(position);
            movie.setData(data);
            movie.setTag(data.optString("index"));
            if (items == null) {
                items = new ArrayList<MediaItemView>(mediaArray.length());
            }
            // Rebinding a view already in items leaves a single entry for it; only new views are
            // added.
            if (items.size() > 0) {
                int index = items.indexOf(movie);
                if (index != -1) {
                    items.set(index, movie);
                } else {
                    items.add(movie);
                }
            } else {
                items.add(movie);
            }
        }

        public MediaItemView getItemAt(int index) {
            // Items are ordered by the "index" value compared as numbers. The sort only covers
            // views already bound into items.
            ArrayList<MediaItemView> positionedItems = sortByField(items, "index", true);
            // Throws when fewer pages are bound than index + 1.
            return positionedItems.get(index);
        }

        /**
         * Returns the first bound page whose image string equals image exactly, or null. A cropped
         * URI and the original image are different keys.
         */
        public MediaItemView findItemByImage(String image) {
            MediaItemView foundItem = null;
            for (int i = 0; i < items.size(); ++i) {
                MediaItemView itemView = items.get(i);
                JSONObject data = itemView.getData();
                if (data.optString("image").equals(image)) {
                    foundItem = itemView;
                    break;
                }
            }
            return foundItem;
        }

        /**
         * Returns a new list sorted by an int field, ascending when asc is true; the input list is
         * not changed. Collections.sort is stable, so equal values keep their order. Example:
         * index values 2, 0, 1 come out 0, 1, 2.
         */
        public ArrayList<MediaItemView> sortByField(ArrayList<MediaItemView> unsortedArray, String key, boolean asc) {
            ArrayList<MediaItemView> sortedArray = new ArrayList<MediaItemView>();
            List<MediaItemView> temp = new ArrayList<MediaItemView>();
            for (int i = 0; i < unsortedArray.size(); i++) {
                temp.add(unsortedArray.get(i));
            }
            Collections.sort(temp, new Comparator<MediaItemView>() {
                @Override
                public int compare(MediaItemView lhs, MediaItemView rhs) {
                    // optInt yields 0 for a missing or non-numeric field, so such pages sort as
                    // index 0.
                    int firstValue = lhs.getData().optInt(key);
                    int secondValue = rhs.getData().optInt(key);
                    return asc ? Integer.compare(firstValue, secondValue) : -Integer.compare(firstValue, secondValue);
                }
            });
            for (int i = 0; i < temp.size(); i++) {
                sortedArray.add(temp.get(i));
            }
            return sortedArray;
        }

        @Override
        protected void releaseItem(PagerBaseAdapter.ItemHolder itemView) {
        }

    }

    /**
     * One pager page: an ImageView for GIFs, a PhotoEditorView for still images and a
     * VideoAttachmentView for videos, stacked in one frame. setData decides which one is visible.
     * Its PhotoEditor reports edit events back to the outer view.
     */
    public class MediaItemView extends BaseView implements OnPhotoEditorListener {
        PhotoEditor photoEditor;
        PhotoEditorView photoEditorView;
        private ImageView imageView;
        private VideoAttachmentView videoView;
        /**
         * Holds the adapter's itemMode passed at construction.
         */
        int index;
        private PhotoFilter selectedFilter = PhotoFilter.NONE;
        public LabelView indexLabel;
        protected int defaultColor = 0xFF00FF00;

        protected boolean isVideo = false;
        protected boolean isGif = false;
        protected boolean isCropped = false;

        public MediaItemView(@NonNull Context context, int aMode) {
            super(context);
            index = aMode;
        }

        /**
         * Add order puts the photo editor above the GIF image view and the video view above both.
         */
        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            imageView = new ImageView(context);
            photoEditorView = new PhotoEditorView(context);
            indexLabel = new LabelView(context);
            addView(imageView);
            addView(photoEditorView);
            addView(videoView = new VideoAttachmentView(context));
            initPhotoEditor(true);
        }

        /**
         * Lays out all children to fill the page, with the GIF view hidden and the editor shown.
         * With initEditor true, a new PhotoEditor with pinch-scalable text is built and this page
         * is registered as its listener.
         */
        public void initPhotoEditor(boolean initEditor) {
            FrameLayout.LayoutParams sourceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            sourceParams.gravity = Gravity.TOP;
            imageView.setLayoutParams(sourceParams);
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setVisibility(View.GONE);
            photoEditorView.setVisibility(View.VISIBLE);
            photoEditorView.setLayoutParams(sourceParams);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            photoEditorView.getSource().setLayoutParams(rlParams);
            if (initEditor) {
                photoEditor = new PhotoEditor.Builder(getContext(), photoEditorView)
                        .setPinchTextScalable(true).build();
                photoEditor.setOnPhotoEditorListener(this);
            }
            FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            videoView.setLayoutParams(videoParams);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.gravity = Gravity.CENTER;
            indexLabel.setLayoutParams(labelParams);

        }

        /**
         * Stores the trim start and end chosen in the video view on the item; the object is the
         * one in mediaList, so the range goes out with send.
         */
        private static void setTimeRange(JSONObject media, long startTime, long endTime) {
            JsonUtils.putObject(media, "startTime", startTime);
            JsonUtils.putObject(media, "endTime", endTime);
        }

        /**
         * Picks the page mode from the image string: a video first, then an accessible GIF, else a
         * still image. Videos and GIFs return early, so isCropped is read from the cropped flag
         * only for still images.
         */
        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            if (data != null) {
                if (data.has("index")) {
                    indexLabel.setText(data.optString("index"));
                }
                if (data.has("image")) {
                    String media = data.optString("image");
                    if (isVideoFile(media)) {
                        isVideo = true;
                        isGif = false;
                        boolean compressVideo = true;
                        // compressVideo defaults to true when the item has no such key.
                        if (data.has("compressVideo")) {
                            compressVideo = data.optBoolean("compressVideo");
                        }
                        videoView.relayoutViews();
                        videoView.show();
                        videoView.setVideo(Uri.parse(media), (startTime, endTime) -> setTimeRange(data,startTime, endTime), compressVideo);
                        photoEditorView.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                        videoView.setData(data);
                        return;
                    } else if (ImageLoader.isGifAccessible(media))
                    {
                        isVideo = false;
                        isGif = true;
                        videoView.hide();
                        imageView.setVisibility(View.VISIBLE);
                        photoEditorView.setVisibility(View.GONE);
                        ImageLoader.loadGifNoListener(media, imageView);
                        videoView.hide();
                        return;
                    }
                    else
                    {
                        isVideo = false;
                        isGif = false;
                        // Items stored by a crop carry cropped true, which makes hasUnsavedEdits
                        // and collectEditedMedia treat the page as edited.
                        isCropped = data.optBoolean("cropped");
                        photoEditorView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        ImageLoader.loadNoFlags(media, photoEditorView.getSource());
                        videoView.hide();
                    }


                }
            }

        }

        /**
         * The editor gives the whole view, bands around the photo included; the photo's part of it is written to the
         * path (a copy of the photo) at the photo's size.
         */
        @SuppressLint("MissingPermission")
        private void saveImage(String path, PhotoEditor.OnSaveListener callback) {
            // Only the bounds are decoded, giving the file's pixel size without loading the image.
            android.graphics.BitmapFactory.Options photo = new android.graphics.BitmapFactory.Options();
            photo.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(path, photo);
            ImageView source = photoEditorView.getSource();
            // The drawable's full rect is mapped through the image matrix, then offset by the
            // source view's position and padding, to find where the photo sits inside the editor
            // view.
            android.graphics.RectF shown = new android.graphics.RectF(0, 0, source.getDrawable().getIntrinsicWidth(), source.getDrawable().getIntrinsicHeight());
            source.getImageMatrix().mapRect(shown);
            shown.offset(source.getLeft() + source.getPaddingLeft(), source.getTop() + source.getPaddingTop());
            // Brings the on-screen photo back to file pixels using the longer side. Example: a
            // 4000×3000 file shown at 1000×750 gives scale 4, so the output is 4000×3000.
            float scale = Math.max(photo.outWidth, photo.outHeight) / Math.max(shown.width(), shown.height());
            photoEditor.saveAsBitmap(new ja.burhanrashid52.photoeditor.SaveSettings.Builder().setTransparencyEnabled(false).build(), bitmap -> {
                Bitmap saved = Bitmap.createBitmap(Math.round(shown.width() * scale), Math.round(shown.height() * scale), Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(saved);
                // Scaling and then translating by the shown rect's top-left puts the photo's
                // corner at the origin, so only the photo area lands on the output bitmap.
                canvas.scale(scale, scale);
                canvas.translate(-shown.left, -shown.top);
                canvas.drawBitmap(bitmap, 0, 0, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
                try (java.io.FileOutputStream file = new java.io.FileOutputStream(path)) {
                    // PNG ignores the quality value; the file at path is overwritten, and the
                    // listener is called from inside the saveAsBitmap callback.
                    saved.compress(Bitmap.CompressFormat.PNG, 100, file);
                    callback.onSuccess(path);
                } catch (java.io.IOException exception) {
                    Log.e("PhotoEditor", "Failed to save Image" + exception.getMessage());
                    callback.onFailure(exception);
                }
            });
        }

        /**
         * Editor events on this page route to the outer onPhotoEdited.
         */
        @Override
        public void onStopViewChangeListener(ViewType viewType) {
            onPhotoEdited(photoEditor);
        }

        @Override
        public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
            onPhotoEdited(photoEditor);
        }

        @Override
        public void onStartViewChangeListener(ViewType viewType) {
        }

        @Override
        public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
            onPhotoEdited(photoEditor);
        }

        /**
         * Touching the photo closes the filter list.
         */
        @Override
        public void onTouchSourceImage(MotionEvent event) {
            setFilterListVisible(false);
        }

        public boolean isCropped() {
            return isCropped;
        }

        public void setIsCropped(boolean isCropped) {
            this.isCropped = isCropped;
        }

        public PhotoFilter getSelectedFilter() {
            return selectedFilter;
        }

        /**
         * Any filter other than NONE makes collectEditedMedia save this page at send.
         */
        public void setSelectedFilter(PhotoFilter selectedFilter) {
            this.selectedFilter = selectedFilter;
        }

        public boolean getIsGif() {
            return isGif;
        }

        public void setIsGif(boolean isGif) {
            this.isGif = isGif;
        }

        public boolean getIsVideo() {
            return isVideo;
        }

        public void setIsVideo(boolean isVideo) {
            this.isVideo = isVideo;
        }

        public PhotoEditor getPhotoEditor() {
            return photoEditor;
        }

        public PhotoEditorView getPhotoEditorView() {
            return photoEditorView;
        }

        /**
         * Tapping a text layer reopens the text screen with its text and color. On apply, the
         * returned edits are replayed onto the outer current editor, then the tapped view goes
         * back to where it was when opened, clamped to 0 up to two thirds of screen width and
         * height, and its text is replaced.
         */
        @Override
        public void onEditTextChangeListener(View view, String previosText, int colorCode) {
            float[] screenX = new float[]{view.getX()};
            float[] screenY = new float[]{view.getY()};

            ChatActionController.getInstance().openPhotoEditor(view, getHistoryData(), Uri.parse(currentImage), previosText, colorCode, new TextEditView.TextEditDelegate()
            {
                @Override
                public void onTextApplied(String text, int textColor, Stack<ShapeAndPaint> draws, List<View> textViews)
                {
                    ChatActionController.getInstance().showScreen(ChatMediaPreviewView.this, true);
                    if (textColor == 0) {
                        textColor = 0xFF00FF00;
                    }
                    TextStyleBuilder textStyleBuilder = new TextStyleBuilder();
                    textStyleBuilder.withTextColor(textColor);
                    textStyleBuilder.withTextSize(36);
                    restoreEdits(ChatMediaPreviewView.this.photoEditor, ChatMediaPreviewView.this.photoEditorView, draws, textViews, null);

                    if (view != null) {
                        float tllx = view.getX();
                        float tlly = view.getY();
                        // Example: on a screen 1080 wide, an x of 900 is clamped to 720, and a
                        // negative x becomes 0.
                        if (screenX[0] < 0) {
                            screenX[0] = 0;
                        }
                        if (screenY[0] < 0) {
                            screenY[0] = 0;
                        }
                        if (screenX[0] > getScreenWidth() * 2 / 3) {
                            screenX[0] = getScreenWidth() * 2 / 3;
                        }
                        if (screenY[0] > getScreenHeight() * 2 / 3) {
                            screenY[0] = getScreenHeight() * 2 / 3;
                        }
                        view.setX(screenX[0]);
                        view.setY(screenY[0]);
                        photoEditor.editText(view, text, textStyleBuilder);
                    }
                    return;
                }

                @Override
                public void onCancel()
                {
                    restoreUndoViews();
                    return;
                }
            });

        }
    }
}
