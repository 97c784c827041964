/*
 * Adapts a per-code-point translation to the sequence translator contract. It reads the code point
 * at the index, then reports one consumed position if translateCodePoint handled it and zero if it
 * did not.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;

@Deprecated
public abstract class CodePointTranslator extends CharSequenceTranslator {
    
    @Override
    public final int translate(CharSequence charSequence, int index, Writer writer) throws IOException {
        int codePoint = Character.codePointAt(charSequence, index);
        boolean consumed = this.translateCodePoint(codePoint, writer);
        // Returns 1 even for a supplementary code point, which spans two chars.
        return consumed ? 1 : 0;
    }

    public abstract boolean translateCodePoint(int codePoint, Writer writer) throws IOException;
}
