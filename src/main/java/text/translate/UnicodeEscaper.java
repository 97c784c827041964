/*
 * Writes code points inside an inclusive range, or outside it when between is false, as
 * backslash-u followed by four hex digits. Code points above U+FFFF go to toUtf16Escape, which
 * subclasses override.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;

@Deprecated
public class UnicodeEscaper extends CodePointTranslator {
    
    private final int below;
    private final int above;
    private final boolean between;

    protected UnicodeEscaper(int below, int above, boolean between) {
        this.below = below;
        this.above = above;
        this.between = between;
    }

    @Override
    public boolean translateCodePoint(int codePoint, Writer writer) throws IOException {
        if (this.between) {
            if (codePoint < this.below || codePoint > this.above) {
                return false;
            }
            
        } else if (codePoint >= this.below && codePoint <= this.above) {
            return false;
        }
        
        // Four hex digits cannot hold a value above the BMP, so such code points go to
        // toUtf16Escape instead.
        if (codePoint > 0xffff) {
            writer.write(this.toUtf16Escape(codePoint));
        } else {
            writer.write("\\u");
            char[] hexDigits = CharSequenceTranslator.hexDigits;
            // Writes the four hex nibbles from high to low; for example, 233 (0x00E9) gives the
            // nibbles 0, 0, 14 and 9.
            writer.write(hexDigits[codePoint >> 12 & 0xF]);
            writer.write(hexDigits[codePoint >> 8 & 0xF]);
            writer.write(hexDigits[codePoint >> 4 & 0xF]);
            writer.write(hexDigits[codePoint & 0xF]);
        }
        return true;
    }

    // Subclasses supply the escape for code points above the BMP.
    protected String toUtf16Escape(int codePoint) {
        throw new NullPointerException();
    }
}
