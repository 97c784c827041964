package app.editor;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import ja.burhanrashid52.photoeditor.DrawingView;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.R;
import ja.burhanrashid52.photoeditor.ViewType;
import ja.burhanrashid52.photoeditor.shape.ShapeAndPaint;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The layers of a PhotoEditorView that the editor screens hand to each other: the brush strokes
 * of its drawing view and the text, image and emoji views added over the photo.
 */
public final class EditorLayers {

    private EditorLayers() {
    }

    public static DrawingView drawingView(PhotoEditorView editorView) {
        for (int i = 0; i < editorView.getChildCount(); i++) {
            if (editorView.getChildAt(i) instanceof DrawingView) {
                return (DrawingView) editorView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The live stroke stack: strokes pushed onto it are drawn with the next invalidate.
     */
    public static Stack<ShapeAndPaint> strokes(PhotoEditorView editorView) {
        DrawingView drawingView = drawingView(editorView);
        return drawingView != null ? drawingView.getDrawingPath().first : new Stack<>();
    }

    public static List<View> addedViews(PhotoEditorView editorView) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < editorView.getChildCount(); i++) {
            View child = editorView.getChildAt(i);
            if (child != editorView.getSource() && !(child instanceof DrawingView) && !(child instanceof GLSurfaceView)) {
                views.add(child);
            }
        }
        return views;
    }

    public static boolean isEmpty(PhotoEditorView editorView) {
        return addedViews(editorView).isEmpty() && strokes(editorView).isEmpty();
    }

    public static void clear(PhotoEditorView editorView) {
        for (View view : addedViews(editorView)) {
            editorView.removeView(view);
        }
        DrawingView drawingView = drawingView(editorView);
        if (drawingView != null) {
            drawingView.clearAll();
        }
    }

    public static ViewType typeOf(View view) {
        if (view.findViewById(R.id.tvPhotoEditorText) != null) {
            return ViewType.TEXT;
        }
        if (view.findViewById(R.id.imgPhotoEditorImage) != null) {
            return ViewType.IMAGE;
        }
        return null;
    }

    /**
     * Puts a view taken from another editor back over this editor's photo, where it is shown and
     * saved with the image.
     */
    public static void restore(PhotoEditorView editorView, View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        editorView.addView(view);
    }
}
