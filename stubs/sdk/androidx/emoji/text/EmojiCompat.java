// Stand-in for androidx.emoji (not served): text passes through unchanged, the platform font draws the emoji.
package androidx.emoji.text;

public class EmojiCompat {
    private static volatile EmojiCompat instance;

    private EmojiCompat() {
    }

    public static EmojiCompat init(Config config) {
        if (instance == null) {
            synchronized (EmojiCompat.class) {
                if (instance == null) {
                    instance = new EmojiCompat();
                }
            }
        }
        return instance;
    }

    public static EmojiCompat get() {
        if (instance == null) {
            throw new IllegalStateException("EmojiCompat is not initialized.");
        }
        return instance;
    }

    public CharSequence process(CharSequence text) {
        return text;
    }

    public abstract static class Config {
    }
}
