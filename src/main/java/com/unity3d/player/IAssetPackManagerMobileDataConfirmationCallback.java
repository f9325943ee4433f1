/*
 * Reports the user's mobile-data answer: true on confirm, false on decline.
 */
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean confirmed);
}
