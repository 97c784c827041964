/*
 * A UnicodeEscaper that writes each code point above U+FFFF as two backslash-u escapes, one for
 * each UTF-16 surrogate.
 */
package text.translate;

@Deprecated
public class SurrogatePairEscaper extends UnicodeEscaper {
    
    @Override
    protected String toUtf16Escape(int codePoint) {
        char[] surrogatePair = Character.toChars(codePoint);
        // For example, U+1F600 splits into the surrogates D83D and DE00, and each is written after
        // its own backslash-u.
        return "\\u" + CharSequenceTranslator.hex(surrogatePair[0]) + "\\u" + CharSequenceTranslator.hex(surrogatePair[1]);
    }

    public SurrogatePairEscaper(int below, int above, boolean between) {
        super(below, above, between);
    }

    public static SurrogatePairEscaper between(int codePointLow, int codePointHigh) {
        return new SurrogatePairEscaper(codePointLow, codePointHigh, true);
    }
}
