// Stand-in for the edit state of the app's PhotoEditor fork (not served; 3.0.2 has no such class): the views and brush strokes one editor screen hands to the next.
package ja.burhanrashid52.photoeditor;

import android.view.View;

import ja.burhanrashid52.photoeditor.shape.ShapeAndPaint;

import java.util.List;
import java.util.Stack;

public class l_2 {
    private final List<View> views;
    private final Stack<ShapeAndPaint> strokes;

    public l_2(List<View> views, Stack<ShapeAndPaint> strokes) {
        this.views = views;
        this.strokes = strokes;
    }

    public List<View> a() {
        return views;
    }

    public Stack<ShapeAndPaint> b() {
        return strokes;
    }
}
