package app.color;

/**
 * A colour picked from the editors' colour strip.
 */
public class ColorSwatch {
    public final int color;

    public ColorSwatch(int color) {
        this.color = color;
    }
}
