// Stand-in for AndroidX EmojiCompat (androidx.emoji, not served): init / get / process. The text is
// returned as is; the platform's own emoji font shows the emoji.
package androidx.emoji.text;

public class EmojiCompat {

    private static volatile EmojiCompat instance;

    private EmojiCompat() {
    }

    public static EmojiCompat init(Config config) {
        if (instance == null) {
            instance = new EmojiCompat();
        }
        return instance;
    }

    /** Like the library, fails when init has not been called. */
    public static EmojiCompat get() {
        if (instance == null) {
            throw new IllegalStateException("EmojiCompat is not initialized. Please call EmojiCompat.init() first");
        }
        return instance;
    }

    public CharSequence process(CharSequence charSequence) {
        return charSequence;
    }

    public abstract static class Config {

        protected Config() {
        }

        public Config setReplaceAll(boolean replaceAll) {
            return this;
        }
    }
}
