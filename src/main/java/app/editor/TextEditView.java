/*
 * Runs a full-screen editor that puts text over a photo canvas and hands the result back to a
 * caller. initContext builds the view tree, wires its listeners and then calls layoutViews, which
 * needs every child to exist already. showTextEditor supplies the delegate, the image, a saved
 * EditState, the starting text and the starting color. Done passes the trimmed text, the current
 * textColor, the canvas strokes and the added layer views to the delegate. Cancel and back both go
 * through confirmDiscard, which asks for confirmation only when the text is not blank.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.color.ColorSwatch;
import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.image.ImageLoader;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LockableScrollView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.photo_editing.colorpicker.ColorPicker;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.EditState;
import ja.burhanrashid52.photoeditor.shape.ShapeAndPaint;

import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

public class TextEditView extends NavBarMenuView {

    /**
     * Both callbacks run after ChatActionController.closeHost. onTextApplied gets the trimmed
     * text, the last chosen color, the canvas stroke stack and the added layer views. onCancel
     * runs when the user confirms a discard, or at once when the text is blank.
     */
    public interface TextEditDelegate {
        void onTextApplied(String text, int color, Stack<ShapeAndPaint> mRemoveStack, List<View> views);
        void onCancel();
    }

    private static final int DONE_BUTTON_SIZE = 56;
    private static final int PEN_BUTTON_SIZE = 36;
    private static final int SPACING = 16;
    private static final int LARGE_SPACING = 24;

    protected EditText textInput;
    protected LockableScrollView editorLayout;
    protected FrameLayout frameLayout;
    List<View> views;
    protected ConfirmCancelBar toolbar;
    PhotoEditorView photoEditorView;
    protected IconView textToolButton;
    protected ColorPicker colorPicker;

    /**
     * Holds the color reported on Done. showTextEditor sets it to the caller's color and the color
     * picker replaces it. If neither runs, it stays transparent.
     */
    private int textColor = Color.TRANSPARENT;
    private ImageView undoButton;
    private String text = "";
    /**
     * Keeps the caller's starting color; showTextEditor also uses it to tint the text tool button.
     */
    private int defaultColor = Color.GREEN;

    PhotoEditor photoEditor;
    protected TextEditDelegate delegate;

    public TextEditView(Context context) {
        super(context);
    }

    /**
     * Shows the discard dialog only when the trimmed text is non-empty, so whitespace-only input
     * counts as empty. It then cancels at once: the host closes, brush mode is turned off and the
     * delegate's onCancel runs.
     */
    private void confirmDiscard() {
        if (textInput.getText().toString().trim().length() > 0) {
            PopupOverlay.getInstance().showAttachment(PopupFactory.createDialog(context)
                .setTexts(localize("discard_photo_q"), "", localize("no"), localize("discard")).setMargin(dpToPx(40))
                .setListener(new PopupFactory.PopupListener2() {

                    @Override
                    public void onNegativeClick(PopupFactory.PopupItem popupItem) {

                    }

                    @Override
                    public void onPositiveClick(PopupFactory.PopupItem popupItem) {
                        // With no delegate set, confirming the discard leaves the host open and
                        // brush mode unchanged.
                        if (delegate != null) {
                            ChatActionController.getInstance().closeHost(getContext());
                            photoEditor.setBrushDrawingMode(false);
                            delegate.onCancel();
                        }
                    }
                }).build());
        } else if (delegate != null) {
            ChatActionController.getInstance().closeHost(getContext());
            photoEditor.setBrushDrawingMode(false);
            delegate.onCancel();
        }
    }

    /**
     * The result reaches the delegate only if one is set; otherwise Done does nothing at all, not
     * even closing the host.
     */
    private void applyText(String text, int color, Stack<ShapeAndPaint> mRemoveStack, List<View> views) {
        if (this.delegate != null) {
            ChatActionController.getInstance().closeHost(getContext());

            this.delegate.onTextApplied(text, color, mRemoveStack, views);
        }
    }

    /**
     * Keeps the toolbar's done button and the undo button in step: both are available together or
     * both are hidden or disabled. The text watcher uses this to show Done only while there is
     * text.
     */
    private void setUndoVisible(boolean visible) {
        if (visible) {
            this.toolbar.doneButton.setVisibility(VISIBLE);
            this.undoButton.setEnabled(true);
        } else {
            this.toolbar.doneButton.setVisibility(GONE);
            this.undoButton.setEnabled(false);
        }
    }

    /**
     * Setting empty text already fires the text watcher, which hides the done button. The explicit
     * call makes the final state not depend on the watcher.
     */
    private void clearText(View view) {
        this.textInput.setText("");
        setUndoVisible(false);
    }

    /**
     * Rebuilds an earlier edit session from an EditState. Each saved stroke is pushed onto the
     * stack that EditorLayers.strokes returns for this canvas, with brush mode left off
     * afterwards. Each saved view is then re-added through EditorLayers.restore, and the views
     * field takes the saved list.
     */
    private void restoreDrawing(EditState state, View inputEditView) {
        List<View> addedViews = state.getViews();
        Stack<ShapeAndPaint> mRemoveStack = state.getStrokes();

        photoEditor.setBrushDrawingMode(true);
        for (ShapeAndPaint stroke : mRemoveStack) {
            EditorLayers.strokes(photoEditorView).push(stroke);
        }
        photoEditor.setBrushDrawingMode(false);

        if (addedViews != null) {
            views = addedViews;
            for (View view : addedViews) {
                // The view the caller is editing now is left out, so it is not added to the canvas
                // as a layer again.
                if (view.equals(inputEditView)) {
                    continue;
                }

                // On Android a view that still has a parent cannot be added to another one, so it
                // is detached from its old parent first.
                if(view.getParent() != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }

                // Views that are not text or image layers are not restored.
                if (EditorLayers.typeOf(view) == null) { continue; }
                EditorLayers.restore(photoEditorView, view);
            }
        }
    }

    /**
     * Sets the layout params of every child; all of them must have been created before this runs.
     * With dp values, the tool button is 36×36 and sits 56+16 = 72 below the top and 16 from the
     * end. The color picker is 36 wide and 280 tall, and starts 72+36+16 = 124 from the top.
     */
    private void layoutViews() {
        int spacing = dpToPx(SPACING);
        int largeSpacing = dpToPx(LARGE_SPACING);
        int doneButtonSize = dpToPx(DONE_BUTTON_SIZE);
        int undoButtonSize = dpToPx(PEN_BUTTON_SIZE);
        int toolbarHeight = dpToPx(56);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        editorLayout.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(fParams);

        // Place toolbar on top
        FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
        tParams.gravity = Gravity.TOP;
        toolbar.setLayoutParams(tParams);

        // Place the image to edit below the toolbar and extend to the bottom
        FrameLayout.LayoutParams ipvParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getScreenHeight());
        ipvParams.topMargin = toolbarHeight;
        photoEditorView.setLayoutParams(ipvParams);


        // Place the Text and Color tool buttons on the right side of the screen
        int topMargin = toolbarHeight + spacing;
        FrameLayout.LayoutParams taParams = new FrameLayout.LayoutParams(undoButtonSize, undoButtonSize);
        taParams.topMargin = topMargin;
        taParams.setMarginEnd(spacing);
        taParams.gravity = Gravity.TOP | Gravity.END;
        textToolButton.setLayoutParams(taParams);
        // A corner radius of half the 36dp size turns the button into a circle; its icon is 36−16
        // = 20dp square and centered.
        textToolButton.setViewCornerRadius(undoButtonSize / 2, Color.WHITE, 0);
        textToolButton.setIconLayout(undoButtonSize - spacing, undoButtonSize - spacing, Gravity.CENTER);

        int colorPickerTop = topMargin + (undoButtonSize + spacing);
        FrameLayout.LayoutParams cpParams = new FrameLayout.LayoutParams(undoButtonSize, dpToPx(280));
        cpParams.topMargin = colorPickerTop;
        cpParams.gravity = Gravity.END;
        cpParams.setMarginEnd(spacing);
        colorPicker.setLayoutParams(cpParams);

        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // On tablets and small devices the picker is moved again after the first layout pass. Its
        // start margin becomes the on-screen x of the text tool button, so the picker lines up
        // under that button.
        if (isTablet() || isSmallDevice()) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the adjustment runs only once and does
                    // not trigger again after its own layout change.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int[] xy = new int[2];
                    textToolButton.getLocationOnScreen(xy);
                    int x = xy[0];

                    FrameLayout.LayoutParams cpParams = new FrameLayout.LayoutParams(undoButtonSize, dpToPx(280));
                    cpParams.topMargin = colorPickerTop;
                    cpParams.gravity = Gravity.END;
                    cpParams.setMarginStart(x);
                    colorPicker.setLayoutParams(cpParams);
                }
            });
        }

        // The text field spans the width minus 24dp on each side and is centered both ways.
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        textParams.setMarginStart(largeSpacing);
        textParams.setMarginEnd(largeSpacing);
        textInput.setLayoutParams(textParams);

        // The undo button is 56dp square and sits 24dp in from the bottom-start corner.
        FrameLayout.LayoutParams tbParams = new FrameLayout.LayoutParams(doneButtonSize, doneButtonSize);
        tbParams.setMarginStart(largeSpacing);
        tbParams.bottomMargin = largeSpacing;
        tbParams.gravity = Gravity.BOTTOM | Gravity.START;
        undoButton.setLayoutParams(tbParams);
    }

    @Override
    protected void initContext(Context context) {
        // Order matters below: the toolbar and undoButton must exist before setUndoVisible, and
        // every view must exist before layoutViews.
        super.initContext(context);

        editorLayout = new LockableScrollView(context);
        // Scrolling is turned off, so the scroll view only holds the content and the user cannot
        // move it.
        editorLayout.setScrollingEnabled(false);
        addView(editorLayout);

        frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Color.BLACK);
        editorLayout.addView(frameLayout);

        toolbar = new ConfirmCancelBar(getContext());
        toolbar.setBackgroundColor(Color.BLACK);
        frameLayout.addView(toolbar);
        // Done and Cancel are the two exits: Done sends the result and Cancel goes through the
        // discard check.
        toolbar.doneButton.setOnTapListener(this::onDoneTapped);
        toolbar.cancelButton.setOnTapListener(this::onCancelTapped);

        photoEditorView = new PhotoEditorView(context);
        frameLayout.addView(photoEditorView);
        photoEditorView.setBackgroundColor(Color.BLACK);
        // Makes the image source fill the whole editor view.
        photoEditorView.getSource().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The PhotoEditor instance controls brush mode for this canvas; the editor turns brush
        // mode off on cancel and after restoring strokes.
        this.photoEditor = new PhotoEditor.Builder(getContext(), photoEditorView)
            .setPinchTextScalable(true)
            .build();

        textToolButton = new IconView(context);
        textToolButton.setImageResource(ThemeHelper.getThemedIcon("editing_tools_text"));
        frameLayout.addView(textToolButton);

        textInput = new EditText(context);
        applyFontWithSPSizeUnit(textInput ,1, 36, Color.GREEN);
        textInput.setFocusableInTouchMode(true);
        textInput.setCursorVisible(true);
        textInput.setMinLines(1);
        textInput.setMaxLines(10);
        // Focus is also requested in viewWillAppear, after the keyboard event is sent.
        textInput.requestFocus();
        textInput.setBackgroundColor(Color.TRANSPARENT);
        addView(textInput);

        colorPicker = new ColorPicker(context);
        // Each color change updates textColor, the input's text color and the tool button's
        // background tint. The icon turns black only on a pure white background so it stays
        // visible; any other color gets a white icon.
        colorPicker.setDelegate(new ColorPicker.Delegate() {
            @Override
            public void onColorChanged() {
                ColorSwatch swatch = colorPicker.getSwatch();
                textColor = swatch.color;
                textInput.setTextColor(textColor);
                textToolButton.getBackground().setTint(textColor);
                if (textColor == Color.WHITE) {
                    textToolButton.getIcon().setColorFilter(Color.BLACK);
                } else {
                    textToolButton.getIcon().setColorFilter(Color.WHITE);
                }
            }
            @Override
            public void onPickEnded() { }

            @Override
            public void onPickStarted() { }
        });
        frameLayout.addView(colorPicker);

        undoButton = new ImageView(context);
        undoButton.setImageResource(ThemeHelper.getThemedIcon("editing_tools_circle_undo"));
        addView(undoButton);
        undoButton.setOnClickListener(this::clearText);
        // Starts with Done hidden and undo disabled, because the input is empty at this point.
        setUndoVisible(false);

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                setUndoVisible(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setUndoVisible(editable.toString().length() > 0);
            }
        });

        layoutViews();
    }

    /**
     * confirmDiscard runs first. With non-blank text the dialog is open, so back is consumed by
     * returning true. With blank text onCancel has already run (if a delegate is set), and the
     * back press continues to the superclass.
     */
    @Override
    public boolean onBackPressed() {
        confirmDiscard();
        if (textInput.getText().toString().trim().length() > 0) { return true; }
        return super.onBackPressed();
    }

    /**
     * uri must not be null, because toString is called on it. Restoring the drawing and loading
     * the image happen only when the URI string is non-empty. The given color becomes both
     * textColor and defaultColor, so pressing Done without touching the picker reports this color.
     */
    public void showTextEditor(Uri uri, View inputEditView, EditState state, TextEditDelegate delegate, String text, int color) {
        this.delegate = delegate;

        String uriString = uri.toString();
        if (uriString != null && !uriString.isEmpty()) {
            // Restoring is posted to the main thread instead of running inline; the image load is
            // started right after it is queued.
            postToMainThread(() -> {
                restoreDrawing(state, inputEditView);
            });
            ImageLoader.loadNoFlags(uriString, photoEditorView.getSource());
        }

        this.text = text;
        this.textInput.setText(text);

        this.defaultColor = color;

        textInput.setTextColor(color);
        textToolButton.getBackground().setTint(defaultColor);
        textColor = defaultColor;
    }

    /**
     * Hides all navigation bars, asks for the keyboard through the notification hub and gives
     * focus to the text input.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        this.mNavigationView.hideAllBars();

        NotificationHub.notifyEvent("SHOW_KEYBOARD");
        this.textInput.requestFocus();
    }

    /**
     * Reports the trimmed text, so surrounding spaces and line breaks are dropped.
     */
    private void onDoneTapped(BaseView view) {
        applyText(
            this.textInput.getText().toString().trim(),
            this.textColor,
            EditorLayers.strokes(photoEditorView),
            EditorLayers.addedViews(photoEditorView)
        );
    }

    private void onCancelTapped(BaseView baseView) {
        confirmDiscard();
    }

    @Override
    public void onNavBarClick(int actionId, JSONObject extraData) {
        super.onNavBarClick(actionId, extraData);
    }

    /**
     * Replaces the delegate; showTextEditor also overwrites it, so the most recent call wins.
     */
    public void setDelegate(TextEditDelegate delegate) {
        this.delegate = delegate;
    }

}
