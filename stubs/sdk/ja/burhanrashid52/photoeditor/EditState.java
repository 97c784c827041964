// Stand-in for the edit state of the app's PhotoEditor fork (not served; 3.0.2 has no such class): the views, brush strokes and preview bitmap one editor screen hands to the next.
package ja.burhanrashid52.photoeditor;

import android.graphics.Bitmap;
import android.view.View;

import ja.burhanrashid52.photoeditor.shape.ShapeAndPaint;

import java.util.List;
import java.util.Stack;

public class EditState {
    private final List<View> views;
    private final Stack<ShapeAndPaint> strokes;
    private Bitmap preview;

    public EditState(List<View> views, Stack<ShapeAndPaint> strokes) {
        this.views = views;
        this.strokes = strokes;
    }

    public List<View> getViews() {
        return views;
    }

    public Stack<ShapeAndPaint> getStrokes() {
        return strokes;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }
}
