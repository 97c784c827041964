package avatar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * A contact or chat picture, cropped to a circle.
 */
public class AvatarView extends ImageView
{
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatarView(Context context)
    {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setOutlineProvider(new ViewOutlineProvider()
        {
            @Override
            public void getOutline(View view, Outline outline)
            {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }

    /**
     * Width in pixels of the ring drawn around the picture; 0 draws none.
     */
    public void setBorderWidth(int width)
    {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(int color)
    {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float width = borderPaint.getStrokeWidth();
        if (width > 0)
        {
            float radius = (Math.min(getWidth(), getHeight()) - width) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, borderPaint);
        }
    }
}
