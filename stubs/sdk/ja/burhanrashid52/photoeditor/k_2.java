// Stand-in for the edit-state store of the app's PhotoEditor fork (not served; 3.0.2 has no such class): states kept per image path, and stroke list copies.
package ja.burhanrashid52.photoeditor;

import ja.burhanrashid52.photoeditor.shape.ShapeAndPaint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class k_2 {
    public static HashMap<String, l_2> c;

    private static final k_2 INSTANCE = new k_2();

    public static k_2 a() {
        return INSTANCE;
    }

    public ArrayList<ShapeAndPaint> b(List<ShapeAndPaint> strokes) {
        return new ArrayList<>(strokes);
    }
}
