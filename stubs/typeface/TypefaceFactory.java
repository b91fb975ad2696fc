// Stand-in for androidx.core's TypefaceCompat, whose implementation field is private to androidx
// (not reachable): impl builds typefaces from provider fonts.
package typeface;

import fontdata.FontReader;

public final class TypefaceFactory {
    public static final FontReader impl = new FontReader();
}
