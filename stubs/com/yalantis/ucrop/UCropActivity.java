// Stand-in for uCrop's UCropActivity (uCrop is not served): its default compress format.
package com.yalantis.ucrop;

import android.graphics.Bitmap;

public class UCropActivity {
    public static final Bitmap.CompressFormat K = Bitmap.CompressFormat.JPEG;
}
