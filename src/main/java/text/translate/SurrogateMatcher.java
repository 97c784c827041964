/*
 * Consumes each unpaired surrogate without writing anything, so unpaired surrogates disappear from
 * the translated text.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;

@Deprecated
public class SurrogateMatcher extends CodePointTranslator {
    
    @Override
    public boolean translateCodePoint(int codePoint, Writer writer) throws IOException {
        return codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE;
    }
    
}
