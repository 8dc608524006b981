/*
 * Builds its Toast once in the constructor, from a String or a string resource id.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toast: a long-showing Toast with the given text.
 */
public class TWToast {

    private static final String TAG = "TWToast";

    private final Toast mToast;

    public TWToast(Context context, String text) {
        mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
    }

    public TWToast(Context context, int resId) {
        mToast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
    }

    public void show() {
        // Each call shows the same Toast instance again.
        mToast.show();
    }
}
