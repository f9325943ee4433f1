// Stand-in for Play Core's AssetPackManagerFactory, which no registry here serves.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {

    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context.getApplicationContext());
    }
}
