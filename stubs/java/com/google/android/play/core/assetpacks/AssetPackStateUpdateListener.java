// Stand-in for Play Core's AssetPackStateUpdateListener, which no registry here serves.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
