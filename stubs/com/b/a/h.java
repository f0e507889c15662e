package com.b.a;

import android.content.Context;

/**
 * Stand-in for an outside image loader (obfuscated name; no registry serves it): the app's one
 * loader, b(context), keeps the memory category a(category) that the camera roll sets. The app
 * holds no image cache of the loader's, so nothing else reads it.
 */
public class h {
    private static h instance;
    private j category;

    public static synchronized h b(Context context) {
        if (instance == null) {
            instance = new h();
        }
        return instance;
    }

    public void a(j category) {
        this.category = category;
    }
}
