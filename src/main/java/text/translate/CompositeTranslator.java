/*
 * Chains translators: at each position it tries them in the given order and takes the first
 * non-zero consumed count, and zero means none of them matched.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;

@Deprecated
public class CompositeTranslator extends CharSequenceTranslator {
    
    private final CharSequenceTranslator[] translators;

    public CompositeTranslator(CharSequenceTranslator... translators) {
        // The array is cloned, so later changes to the caller's varargs array cannot alter the
        // chain.
        this.translators = translators.clone();
    }

    @Override
    public int translate(CharSequence sequence, int i, Writer writer) throws IOException {
        // Order matters, because an earlier translator that consumes input hides every later one
        // at that position.
        for (CharSequenceTranslator translator : translators) {
            int result = translator.translate(sequence, i, writer);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
    
}
