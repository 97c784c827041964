/*
 * Reuses ContactsPermissionView with only its illustration and title showing. layoutViews centers
 * the container horizontally and places a 138dp square illustration 105dp below the container's
 * top. The title sits 26dp under the illustration. The description and button stay in the
 * hierarchy but get 0 by 0 layout params.
 */
package app.cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixnenex.octochat.views.common.ContactsPermissionView;

public class ImageTitleCell extends ContactsPermissionView
{
    @Override
    protected void layoutViews()
    {
        int imgSize = dpToPx(138);
        int paddingTitle = dpToPx(26);
        int paddingImage = dpToPx(105);

        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fllp.gravity = Gravity.CENTER_HORIZONTAL;
        // WRAP_CONTENT makes the container as wide as its widest child, so horizontal centering
        // centers the whole column.
        container.setLayoutParams(fllp);

        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(imgSize, imgSize);
        lllp.topMargin = paddingImage;
        lllp.gravity = Gravity.CENTER_HORIZONTAL;
        illustration.setLayoutParams(lllp);

        lllp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lllp.topMargin = paddingTitle;
        titleLabel.setLayoutParams(lllp);

        // description and button are collapsed
        lllp = new LinearLayout.LayoutParams(0, 0);
        descriptionLabel.setLayoutParams(lllp);

        lllp = new LinearLayout.LayoutParams(0, 0);
        button.setLayoutParams(lllp);
    }

    public ImageTitleCell(Context context)
    {
        super(context);
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
    }
}
