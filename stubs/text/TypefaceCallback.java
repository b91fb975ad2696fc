// Stand-in for androidx.core's ResourcesCompat.FontCallback as the code names it (not served under
// this name): hears the typeface once it is retrieved.
package text;

import android.graphics.Typeface;

public abstract class TypefaceCallback {
    public abstract void onTypeface(Typeface typeface);
}
