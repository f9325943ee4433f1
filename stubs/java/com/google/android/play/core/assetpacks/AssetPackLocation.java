// Stand-in for Play Core's AssetPackLocation, which no registry here serves.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {

    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /**
     * The folder that holds the installed pack's files.
     */
    public String assetsPath() {
        return assetsPath;
    }
}
