// Stand-in for the AndroidX bundled EmojiCompat configuration (androidx.emoji-bundled, not served):
// no font is bundled, the platform's emoji font is used.
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
    }
}
