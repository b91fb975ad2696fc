// Stand-in for androidx.core's FontsContractCompat.FontInfo as the code reads it (fields, not
// getters; not served under this name): one font a provider returned, its result code (0 = OK)
// and the uri of its file.
package compat;

import android.net.Uri;

import androidx.core.provider.FontsContractCompat;

public final class FontInfo {
    public final FontsContractCompat.FontInfo info;
    public final Uri uri;
    public final int resultCode;

    public FontInfo(FontsContractCompat.FontInfo info) {
        this.info = info;
        this.uri = info.getUri();
        this.resultCode = info.getResultCode();
    }
}
