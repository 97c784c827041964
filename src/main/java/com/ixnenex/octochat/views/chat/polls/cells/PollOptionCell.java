/*
 * Poll cell variant for a plain list row of answers: a label on the cell's own background, a
 * separator line along the bottom and, for image-type cells, a small thumbnail at the start. The
 * thumbnail is created only when setData sees the VOTE_CHAT_IMAGE_CELL type and is hidden again
 * for other types, so a reused cell follows its current type. layoutViews runs the base layout
 * first and then moves the label and separator past the thumbnail when it is shown.
 */
package com.ixnenex.octochat.views.chat.polls.cells;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.image.ImageLoader;

import com.ixnenex.octochat.views.chat.polls.VoteCellFactory;

import org.json.JSONObject;

public class PollOptionCell extends PollCell {

    /**
     * Added to the cell itself, not to the container, and laid out only while visible.
     */
    private ImageView optionImage;
    private View separator;

    public PollOptionCell(@NonNull Context context) {
        super(context);
    }

    // Creates the option image view on first use
    private void addOptionImage() {
        if (optionImage == null) {
            optionImage = new ImageView(getContext());
            optionImage.setImageResource(ThemeHelper.getThemedIcon("poll_option_placeholder"));
            optionImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    outline.setRoundRect(rect, dpToPx(6));
                }
            });
            optionImage.setClipToOutline(true);
            addView(optionImage);
        }
    }

    @Override
    protected void initContext(Context context) {
        // Must exist before super.initContext, because that call runs this class's layoutViews,
        // which sets the separator's layout params.
        separator = new View(context);
        separator.setBackgroundColor(getColor("gochat_separator"));
        addView(separator);

        super.initContext(context);

        // Hidden until the first setData, where the base setupSkin shows it or makes it GONE from
        // isChecked.
        checkIcon.setVisibility(INVISIBLE);
        // Dropping the gradient leaves the row on the cell's own background.
        container.setBackground(null);
    }

    @Override
    protected void layoutViews() {
        super.layoutViews();

        int imageSize = dpToPx(30);
        int imageTopOffset = dpToPx(30);
        int horizontalMargin = dpToPx(16);
        int startMargin = dpToPx(16);

        // imageSize = 30dp
        FrameLayout.LayoutParams separatorLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        separatorLayoutParams.gravity = Gravity.BOTTOM;

        // For image cells the separator starts under the label: 16 + 30 + 16 = 62dp from the start
        // edge.
        if (cellType != null && cellType == VoteCellFactory.CellType.VOTE_CHAT_IMAGE_CELL) {
            separatorLayoutParams.setMarginStart(startMargin + imageSize + horizontalMargin);
        }

        separator.setLayoutParams(separatorLayoutParams);

        // Zeroing the two widths puts the label at the 16dp start margin when no thumbnail shows;
        // with one it sits at 62dp.
        if (optionImage == null || optionImage.getVisibility() != VISIBLE) {
            // ignore image layout
            imageSize = horizontalMargin = 0;
        } else {
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(imageSize, imageTopOffset);
            imageLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            imageLayoutParams.setMarginStart(startMargin);
            optionImage.setLayoutParams(imageLayoutParams);
        }

        // Replaces the label params from the base layout so the label fills the row height and is
        // centered vertically.
        FrameLayout.LayoutParams labelLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        labelLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        labelLayoutParams.setMarginStart(startMargin + imageSize + horizontalMargin);
        label.setLayoutParams(labelLayoutParams);
        label.setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        separator.setBackgroundColor(getColor("gochat_separator"));
    }

    /**
     * Thumbnail visibility is decided before the base setData and the final layoutViews, so the
     * layout sees the current cell type.
     */
    @Override
    public void setData(JSONObject data) {
        // add option image...
        if (cellType != null && cellType == VoteCellFactory.CellType.VOTE_CHAT_IMAGE_CELL) {
            addOptionImage();
            optionImage.setVisibility(VISIBLE);
        } else {
            if (optionImage != null) {
                optionImage.setVisibility(GONE);
            }
        }

        super.setData(data);

        // Null data, which the base setData accepts, counts as no image. The loader runs only when
        // the thumbnail exists and the image value is not empty.
        String imageContent = data != null ? data.optString("image") : "";
        String fullImageUrl = MediaTransfer.buildUrl(imageContent);

        if (optionImage != null && !imageContent.isEmpty()) {
            ImageLoader.loadWithPlaceholderOverride(fullImageUrl, ThemeHelper.getThemedIcon("poll_option_placeholder"), optionImage);
        }

        layoutViews();

    }
}
