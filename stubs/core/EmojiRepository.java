// Stand-in for emoji2's MetadataRepo, whose constructor is private to emoji2 (not reachable): the
// emoji font and the emoji metadata read from it.
package core;

import android.graphics.Typeface;

import androidx.emoji2.text.flatbuffer.MetadataList;

public final class EmojiRepository {
    public final Typeface typeface;
    public final MetadataList metadataList;

    public EmojiRepository(Typeface typeface, MetadataList metadataList) {
        this.typeface = typeface;
        this.metadataList = metadataList;
    }
}
