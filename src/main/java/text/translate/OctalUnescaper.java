package text.translate;

import java.io.IOException;
import java.io.Writer;

@Deprecated
public class OctalUnescaper extends CharSequenceTranslator {
    

    @Override
    public int translate(CharSequence c, int index, Writer out) throws IOException {
        
        // Chars left after the one at index, which guards each lookahead against running past the
        // end.
        int remaining = c.length() - index - 1; 
        
        StringBuilder builder = new StringBuilder();
       
        if (c.charAt(index) == '\\' && remaining > 0 && isOctalDigit(c.charAt(index + 1))) {
            
            int next = index + 1;
            int next2 = index + 2;
            int next3 = index + 3;
            
            builder.append(c.charAt(next));
            
            if (remaining > 1 && isOctalDigit(c.charAt(next2))) {
                
                builder.append(c.charAt(next2));
                
                // A third digit is taken only when the first is 0-3, so the value stays at most
                // octal 377 (255).
                if (remaining > 2 && isZeroToThree(c.charAt(next)) && isOctalDigit(c.charAt(next3))) {
                    
                    builder.append(c.charAt(next3));
                }
            }
            
            out.write(Integer.parseInt(builder.toString(), 8));
            
            // Consumes the backslash plus one to three digits, e.g. \101 writes 'A' (65) and
            // returns 4.
            return 1 + builder.length();
        }
        return 0;
    }
    
    private boolean isOctalDigit(char ch) {
        return ch >= '0' && ch <= '7';
    }

    private boolean isZeroToThree(char ch) {
        return ch >= '0' && ch <= '3';
    }
}
