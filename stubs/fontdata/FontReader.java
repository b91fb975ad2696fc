// Stand-in for androidx.core's TypefaceCompat implementation merged by R8 with emoji2's
// MetadataListReader (both internal to androidx, not reachable): builds a typeface from provider
// fonts, and reads the emoji metadata out of a font file's OpenType "meta" table.
package fontdata;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.flatbuffer.MetadataList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

public final class FontReader {
    private static final int META_TABLE_TAG = 0x6D657461; // "meta"
    private static final int EMJI_TAG = 0x456D6A69; // "Emji"
    private static final int EMJI_TAG_DEPRECATED = 0x656D6A69; // "emji"
    private static final int MAX_TABLE_COUNT = 100;

    public Typeface createFromFontInfo(Context context, FontsContractCompat.FontInfo[] fonts, int style) {
        return TypefaceCompat.createFromFontInfo(context, null, fonts, style);
    }

    /** The emoji metadata list stored in the font's "meta" table under "Emji". */
    public static MetadataList readMetadata(MappedByteBuffer buffer) throws IOException {
        ByteBuffer font = buffer.duplicate();
        font.order(ByteOrder.BIG_ENDIAN);
        // Offset table: sfntVersion (4), numTables (2), searchRange, entrySelector, rangeShift;
        // then one 16-byte record per table: tag, checksum, offset, length.
        int tableCount = font.getShort(4) & 0xFFFF;
        if (tableCount > MAX_TABLE_COUNT) {
            throw new IOException("Cannot read metadata.");
        }
        for (int i = 0; i < tableCount; i++) {
            int record = 12 + i * 16;
            if (font.getInt(record) != META_TABLE_TAG) {
                continue;
            }
            int metaOffset = font.getInt(record + 8);
            // meta: version, flags, reserved, dataMapsCount; then 12-byte maps: tag, offset, length.
            long mapCount = font.getInt(metaOffset + 12) & 0xFFFFFFFFL;
            for (int j = 0; j < mapCount; j++) {
                int map = metaOffset + 16 + j * 12;
                int tag = font.getInt(map);
                if (tag == EMJI_TAG || tag == EMJI_TAG_DEPRECATED) {
                    font.position(metaOffset + font.getInt(map + 4));
                    return MetadataList.getRootAsMetadataList(font);
                }
            }
            break;
        }
        throw new IOException("Cannot read metadata.");
    }
}
