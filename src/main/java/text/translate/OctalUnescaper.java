/*
 * Turns a backslash followed by one to three octal digits into the single character with that
 * value. A third digit is taken only when the first digit is 0 to 3, which keeps the value below
 * 256.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;

@Deprecated
public class OctalUnescaper extends CharSequenceTranslator {
    

    @Override
    public int translate(CharSequence input, int index, Writer out) throws IOException {
        
        // Counts the chars after the one at index, so the lookahead below never reads past the
        // end.
        int remaining = input.length() - index - 1; 
        
        StringBuilder builder = new StringBuilder();
       
        if (input.charAt(index) == '\\' && remaining > 0 && isOctalDigit(input.charAt(index + 1))) {
            
            int next = index + 1;
            int next2 = index + 2;
            int next3 = index + 3;
            
            builder.append(input.charAt(next));
            
            if (remaining > 1 && isOctalDigit(input.charAt(next2))) {
                
                builder.append(input.charAt(next2));
                
                // A third digit is taken only when the first is 0 to 3: backslash 101 becomes 'A'
                // (65), while backslash 400 takes just 40, a space (32), and leaves the final 0 as
                // text.
                if (remaining > 2 && isZeroToThree(input.charAt(next)) && isOctalDigit(input.charAt(next3))) {
                    
                    builder.append(input.charAt(next3));
                }
            }
            
            // Writer.write(int) writes the parsed value as one char.
            out.write(Integer.parseInt(builder.toString(), 8));
            
            // The consumed count covers the backslash plus the digits, for example 4 for backslash
            // 101.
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
