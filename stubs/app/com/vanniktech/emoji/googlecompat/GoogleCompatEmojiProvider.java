// Stand-in for the vanniktech emoji-googlecompat provider (not served): hands on to the served
// com.vanniktech:emoji-google provider, which draws the Google emoji images.
package com.vanniktech.emoji.googlecompat;

import androidx.emoji.text.EmojiCompat;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

public class GoogleCompatEmojiProvider implements EmojiProvider {

    private final GoogleEmojiProvider provider = new GoogleEmojiProvider();

    public GoogleCompatEmojiProvider(EmojiCompat emojiCompat) {
    }

    @Override
    public EmojiCategory[] getCategories() {
        return provider.getCategories();
    }
}
