package com.ralvovan.ultilities;

import android.content.Context;
import android.net.Uri;

import com.ralvovan.activities.MyThemes;

public class RealPathUtil {

    // the file path of a picked media item
    public static String getPath(Context context, Uri uri) {
        // Hands on to MyThemes, which does the lookup.
        return MyThemes.getRealPathFromUri(context, uri);
    }
}
