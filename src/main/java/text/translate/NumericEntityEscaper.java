/*
 * Writes code points as decimal numeric character references when they fall inside an inclusive
 * range, or outside it when between is false. The constructor is private and between is the only
 * factory, so only the inside mode can be reached.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;

@Deprecated
public class NumericEntityEscaper extends CodePointTranslator {
   
    private final int below;
    private final int above;
    private final boolean between;

    private NumericEntityEscaper(int below, int above, boolean between) {
        this.below = below;
        this.above = above;
        this.between = between;
    }

    @Override
    public boolean translateCodePoint(int codePoint, Writer writer) throws IOException {
        
        // The range is inclusive: between(0x7f, 0x9f) escapes 127 and 159 but leaves 160
        // unchanged.
        if (this.between) {
            if (codePoint < this.below || codePoint > this.above) {
                return false;
            }
            
        } else if (codePoint >= this.below && codePoint <= this.above) {
            // In the other mode the same inclusive range passes through untouched, and everything
            // outside it is escaped.
            return false;
        }
        
        // Decimal entity, e.g. 233 is written as &#233;.
        writer.write("&#");
        writer.write(Integer.toString(codePoint, 10));
        writer.write(';');
        // Returning true tells CodePointTranslator that the position was consumed.
        return true;
    }

    public static NumericEntityEscaper between(int codepointLow, int codepointHigh) {
        return new NumericEntityEscaper(codepointLow, codepointHigh, true);
    }
}
