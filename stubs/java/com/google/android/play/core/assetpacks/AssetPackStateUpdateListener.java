// Stand-in for Play Core's AssetPackStateUpdateListener, which no registry here serves. It is
// handed AssetPackState objects.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(Object state);
}
