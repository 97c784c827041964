// Stand-in for the edit-state store of the app's PhotoEditor fork (not served; 3.0.2 has no such class): states kept per image path, and stroke list copies.
package ja.burhanrashid52.photoeditor;

import ja.burhanrashid52.photoeditor.shape.ShapeAndPaint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditStateStore {
    public static HashMap<String, EditState> states;

    private static final EditStateStore INSTANCE = new EditStateStore();

    public static EditStateStore getInstance() {
        return INSTANCE;
    }

    public ArrayList<ShapeAndPaint> copyStrokes(List<ShapeAndPaint> strokes) {
        return new ArrayList<>(strokes);
    }
}
