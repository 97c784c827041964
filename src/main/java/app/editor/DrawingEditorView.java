/*
 * A full-screen drawing editor over an image. It has a confirm/cancel bar at the top, a
 * PhotoEditorView canvas, a brush-color button and picker on the right, an undo button at the
 * bottom left, and an optional tool bar and seek bar. initContext builds the widgets and calls
 * layoutViews, which also turns brush drawing on. loadImage stores the callback and posts
 * restoreState, which re-adds earlier strokes and views and then loads the image. Done hands the
 * canvas layers to the EditCallback, while cancel and back either prompt to discard or call
 * onCancel directly.
 */
package app.editor;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.config.ThemeHelper;

import app.color.ColorSwatch;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.photo_editing.colorpicker.ColorPicker;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;
import ja.burhanrashid52.photoeditor.EditState;

import ja.burhanrashid52.photoeditor.shape.ShapeAndPaint;
import ja.burhanrashid52.photoeditor.shape.ShapeBuilder;

import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

import app.image.ImageLoader;

public class DrawingEditorView extends NavBarMenuView {
    /**
     * Receives the outcome of the session. Both callbacks are invoked only after brush drawing has
     * been switched off.
     */
    public interface EditCallback {
        void onEditsApplied(Stack<ShapeAndPaint> strokes, List<View> views);
        void onCancel();
    }

    protected EditCallback listener;
    protected ConfirmCancelBar actionBar;

    protected PhotoEditorView photoEditorView;
    protected IconView editButton;
    protected ColorPicker colorPicker;
    protected ImageView undoButton;

    protected PhotoEditor photoEditor;
    /**
     * These hold the strokes and views restored from an EditState. The size of savedPaths is the
     * floor that undo will not go below; it stays null if restoreState never set it.
     */
    Stack<ShapeAndPaint> savedPaths;
    List<View> savedViews;
    protected ShapeBuilder brushSettings;
    /**
     * The brush color as an ARGB int. Both it and the initial shape color start as opaque green.
     */
    protected int brushColor = 0xff00ff00;
    protected int brushAlpha = 0xff;
    /**
     * The tool bar, its three buttons and colorSeekBar are not created in this class. If toolBar
     * is set, all three tool buttons must be set as well, because layoutViews uses them without
     * null checks.
     */
    protected FrameLayout toolBar;
    protected IconButton firstToolButton;
    protected IconButton secondToolButton;
    protected IconButton thirdToolButton;
    protected SeekBar colorSeekBar;

    public DrawingEditorView(Context context) {
        super(context);
    }

    /**
     * Any stroke on the canvas, restored ones included, triggers the discard prompt. With no
     * strokes, cancel goes straight to the listener, and with no listener nothing happens.
     */
    private void requestCancel() {
        if (EditorLayers.strokes(photoEditorView).size() > 0) {
            showDiscardDialog();
        } else {
            if (listener != null) {
                photoEditor.setBrushDrawingMode(false);
                listener.onCancel();
            }
        }
    }
    private void applyEdits(Stack<ShapeAndPaint> paths, List<View> views) {
        if (listener != null) {
            photoEditor.setBrushDrawingMode(false);
            listener.onEditsApplied(paths, views);
        }
    }

    /**
     * Done visibility and undo enablement always change together. They turn on when a view is
     * added, and off when undo brings the stroke count back to the restored count.
     */
    private void setActionsVisible(boolean visible) {
        if (visible) {
            actionBar.doneButton.setVisibility(View.VISIBLE);
            undoButton.setEnabled(true);
        } else {
            actionBar.doneButton.setVisibility(View.GONE);
            undoButton.setEnabled(false);
        }
    }

    /**
     * Creates the ShapeBuilder that the color picker delegate later mutates in place. It must
     * therefore exist before any color change, and it starts as opaque green to match brushColor.
     */
    private void initBrush() {
        brushSettings = new ShapeBuilder();
        photoEditor.setShape(brushSettings.withShapeColor(0xff00ff00));
        photoEditor.setBrushDrawingMode(true);
    }

    /**
     * Re-attaches saved views and strokes to this canvas, then loads the image at path into the
     * source view. If a list is null, it is skipped and its saved field keeps its old value.
     */
    private void restoreState(EditState state, String path) {
        List<View> views = state.getViews();
        Stack<ShapeAndPaint> paths = state.getStrokes();
        if (views != null) {
            savedViews = views;
            for (View view:views) {
                // A View can have only one parent, so each saved view is detached from its old
                // container before it is restored. Only views that EditorLayers recognizes by type
                // are restored.
                if (view.getParent() != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }

                if (EditorLayers.typeOf(view) != null) {
                    EditorLayers.restore(photoEditorView, view);
                }
            }
        }
        photoEditor.setBrushDrawingMode(true);
        if (paths != null) {
            savedPaths = paths;
            // Strokes are pushed in the stack's iteration order, from bottom to top, so the saved
            // drawing order is kept.
            for (ShapeAndPaint stroke : paths) {
                EditorLayers.strokes(photoEditorView).push(stroke);
            }
        }

        ImageLoader.loadNoFlags(path, photoEditorView.getSource());
    }

    /**
     * Positions every child in dp. For example, the edit button's top is 56 + 16 = 72 dp, its icon
     * is 36 − 16 = 20 dp square, and the picker starts at 72 + 36 + 16 = 124 dp and is 280 dp
     * tall.
     */
    private void layoutViews() {
        int small = dpToPx(16);
        int medium = dpToPx(24);
        int large = dpToPx(40);
        int barHeight = dpToPx(56);
        int buttonSize = dpToPx(36);
        int panelHeight = buttonSize * 2;
        int buttomBarHeight =dpToPx(56);


        FrameLayout.LayoutParams actionSiezed = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                barHeight);
        actionSiezed.gravity = Gravity.TOP;
        actionBar.setLayoutParams(actionSiezed);

        FrameLayout.LayoutParams editViewPos = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        editViewPos.topMargin = barHeight;
        photoEditorView.setLayoutParams(editViewPos);

        int cy = barHeight + small;

        FrameLayout.LayoutParams editButtonSize = new FrameLayout.LayoutParams(
                buttonSize,
                buttonSize);
        editButtonSize.topMargin = cy;
        editButtonSize.setMarginEnd(small);
        editButtonSize.gravity = Gravity.TOP | Gravity.END; 
        editButton.setLayoutParams(editButtonSize);
        // A corner radius of half the side turns the 36 dp button into a circle.
        editButton.setViewCornerRadius(buttonSize / 2,-1,0);

        int innerSize = buttonSize - small;
       this.editButton.setIconLayout(innerSize, innerSize, Gravity.CENTER);

        int pickerTop = cy + buttonSize + small;
        FrameLayout.LayoutParams colorPickerSize = new FrameLayout.LayoutParams(
                buttonSize,
                dpToPx(280));
        colorPickerSize.topMargin = pickerTop;
        colorPickerSize.gravity = Gravity.TOP | Gravity.END;
        colorPickerSize.setMarginEnd(small);
        colorPicker.setLayoutParams(colorPickerSize);

        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        if (isTablet() || isSmallDevice()) {
            // Once laid out, align the color picker with the edit button's on-screen x position.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so it runs only once. The new params drop
                    // TOP gravity and the end margin, and set a start margin equal to the edit
                    // button's on-screen x.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int[] location = new int[2];
                    editButton.getLocationOnScreen(location);
                    int x = location[0];

                    FrameLayout.LayoutParams colorPickerSize = new FrameLayout.LayoutParams(
                            buttonSize,
                            dpToPx(280));
                    colorPickerSize.topMargin = pickerTop;
                    colorPickerSize.gravity = Gravity.END;
                    colorPickerSize.setMarginStart(x);
                    colorPicker.setLayoutParams(colorPickerSize);
                }
            });
        }


        // shiftUp accumulates the distance from the bottom edge for the controls stacked there.
        // With a tool bar it starts at 72 + 8 = 80 dp, otherwise at 16 dp. A seek bar then adds 30
        // + 32 = 62 dp, so with both bars the undo button sits 142 dp up.
        int shiftUp;
        if (toolBar != null) {
            shiftUp = panelHeight + (small / 2);
            FrameLayout.LayoutParams panelSize = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    panelHeight);
            panelSize.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            toolBar.setLayoutParams(panelSize);



            // Places three 40 dp buttons at start margins of 0, 80 and 160 dp, which leaves a 40
            // dp gap between neighbors.
            FrameLayout.LayoutParams mosaicPos = new FrameLayout.LayoutParams(
                    large,
                    large);
            mosaicPos.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            firstToolButton.setLayoutParams(mosaicPos); 

            FrameLayout.LayoutParams emojiPos = new FrameLayout.LayoutParams(
                    large,
                    large);
            emojiPos.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            emojiPos.setMarginStart(large * 2);
            secondToolButton.setLayoutParams(emojiPos); 

            FrameLayout.LayoutParams drawPos = new FrameLayout.LayoutParams(
                    large,
                    large);
            drawPos.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            drawPos.setMarginStart(large * 4);
            thirdToolButton.setLayoutParams(drawPos); 
        } else {
            shiftUp = small;
        }

        if (colorSeekBar != null) {
            int seekBarHeight = dpToPx(30);
            FrameLayout.LayoutParams seekBarPos = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    seekBarHeight);
            seekBarPos.setMargins(medium, 0, medium, shiftUp);
            seekBarPos.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            colorSeekBar.setLayoutParams(seekBarPos); 
            // These padding values are raw pixels, not dp.
            colorSeekBar.setPadding(40, 25, 40, 25);
            shiftUp += seekBarHeight + (small * 2);
        }


        // Despite its name, this params object positions the undo button: a 56 dp square at the
        // bottom start, above any bars.
        FrameLayout.LayoutParams cancelButtonPos = new FrameLayout.LayoutParams(
                buttomBarHeight,
                buttomBarHeight);
        cancelButtonPos.setMarginStart(medium);
        cancelButtonPos.bottomMargin = shiftUp;
        cancelButtonPos.gravity = Gravity.BOTTOM | Gravity.START;
        undoButton.setLayoutParams(cancelButtonPos);

        // Because layoutViews runs at the end of initContext, the brush exists before the picker
        // can report a color change.
        initBrush();
    }

    /**
     * Discard behaves like a direct cancel. Keep does nothing and leaves the editor open.
     */
    private void showDiscardDialog() {
        PopupFactory factory = PopupFactory.create(context);
        PopupFactory.PopupItem item = factory
                .setTexts(localize("discard_photo_q"), "",
                        localize("no"), localize("discard"))
                .setWidth(dpToPx(40))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onDiscard(PopupFactory.PopupItem popupItem) {
                        if (listener != null) {
                            photoEditor.setBrushDrawingMode(false);
                            listener.onCancel();
                        }
                    }
                    @Override
                    public void onKeep(PopupFactory.PopupItem popupItem) {

                    }

                }).build();
        PopupOverlay.getInstance().showAttachment(item);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        photoEditorView = new PhotoEditorView(context);
        addView(photoEditorView);

        photoEditorView.setBackgroundColor(0xff000000);
        photoEditorView.getSource().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        photoEditor = new PhotoEditor.Builder(getContext(), photoEditorView)
                .setPinchTextScalable(true)
                .build();
        // Only onAddViewListener acts: adding a view shows done and enables undo.
        photoEditor.setOnPhotoEditorListener(new OnPhotoEditorListener() {
            @Override
            public void onEditTextChangeListener(View rootView, String text, int colorCode) {

            }

            @Override
            public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
                setActionsVisible(true);
            }

            @Override
            public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
            }

            @Override
            public void onTouchSourceImage(MotionEvent event) {

            }

            @Override
            public void onStartViewChangeListener(ViewType viewType) {

            }

            @Override
            public void onStopViewChangeListener(ViewType viewType) {

            }
        });





        editButton = new IconView(context);
        editButton.setImageResource(ThemeHelper.getThemedIcon("edit_icon"));
        addView(editButton);

        colorPicker = new ColorPicker(context);
        colorPicker.setDelegate(new ColorPicker.Delegate() {

            @Override
            public void onColorChanged() {
                // Reads the picked swatch and tints the edit button with it. It shows a black icon
                // when the color is −1 (0xffffffff, opaque white) and a white icon otherwise. It
                // then updates the brush color and opacity (brushAlpha stays 0xff here) and tints
                // the seek bar if there is one.
                ColorSwatch colorSwatch = colorPicker.getSwatch();
                brushColor = colorSwatch.color;

                editButton.getBackground().setTint(brushColor);
                if (brushColor == -1) {
                    editButton.getIcon().setColorFilter(0xff000000);
                } else {
                    editButton.getIcon().setColorFilter(-1);
                }

                brushSettings.withShapeColor(brushColor);
                brushSettings.withShapeOpacity(brushAlpha);

                if (colorSeekBar != null) {
                    colorSeekBar.getProgressDrawable().setColorFilter(brushColor, PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void onPickStarted() {

            }
            @Override
            public void onPickEnded() {

            }
        });
        addView(colorPicker);

        undoButton = new ImageView(context);
        undoButton.setImageResource(ThemeHelper.getThemedIcon("editing_tools_circle_undo"));
        addView(undoButton);

        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only strokes added after the restored ones can be undone.
                int numberOfPaths = EditorLayers.strokes(photoEditorView).size();
                int restoredPaths = savedPaths == null ? 0 : savedPaths.size();
                // Undo runs only while new strokes sit above the restored ones. If restoreState
                // never ran, no strokes count as restored.
                if (numberOfPaths > restoredPaths) {
                    photoEditor.undo();
                }

                // Example: with 3 restored strokes and 4 on the canvas, one undo leaves 3, so done
                // hides and undo disables. After that, further taps change nothing.
                if (EditorLayers.strokes(photoEditorView).size() <= restoredPaths) {
                    setActionsVisible(false);
                }
            }
        });




        // setActionsVisible also disables undo, so undoButton must already exist by this point.
        actionBar = new ConfirmCancelBar(getContext());
        actionBar.doneButton.setOnTapListener(this::onDoneTap);
        setActionsVisible(false);
        actionBar.cancelButton.setOnTapListener(this::onCancelTap);
        addView(actionBar);


        // This must run after every child exists, because it assigns layout params to each of
        // them.
        layoutViews();
    }

    /**
     * If strokes exist, the dialog is shown and the back press is consumed. Otherwise onCancel
     * runs, which needs a non-null listener here, unlike requestCancel, and the press then falls
     * through to the superclass.
     */
    @Override
    public boolean onBackPressed() {
        if (EditorLayers.strokes(photoEditorView).size() > 0) {
            showDiscardDialog();
            return true;
        } else {
            listener.onCancel();
        }
        return super.onBackPressed();
    }

    /**
     * state must be non-null, because restoreState calls its getters. The restore is posted rather
     * than run inline. The green reset touches only brushColor and the button tint; brushSettings
     * keeps whatever color it already had.
     */
    public void loadImage(Uri imageUri, EditState state, EditCallback listener) {
        this.listener = listener;
        String path = imageUri.toString();
        if (path != null && !path.isEmpty()) {
            postToMainThread(()->restoreState(state, path));
        }

        editButton.getBackground().setTint(0xff00ff00);
        brushColor = 0xff00ff00;
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.showBackButton();
    }

    private void onDoneTap(BaseView sender) {
        // Hands the canvas's current strokes and added views, restored ones included, to the
        // callback.
        applyEdits(EditorLayers.strokes(photoEditorView), EditorLayers.addedViews(photoEditorView));
    }

    private void onCancelTap(BaseView sender) {
        requestCancel();
    }

    @Override
    public void onNavBarClick(int buttonId, JSONObject btn) {
        super.onNavBarClick(buttonId, btn);
    }

    /**
     * Sets the same callback field that loadImage sets, so whichever call comes last wins.
     */
    public void setDelegate(EditCallback delegate) {
        this.listener = delegate;
    }
}
