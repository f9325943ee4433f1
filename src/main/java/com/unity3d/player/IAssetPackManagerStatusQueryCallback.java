/*
 * Receives a summed byte total and index-aligned name, status and error arrays.
 */
package com.unity3d.player;

public interface IAssetPackManagerStatusQueryCallback {
    void onStatusResult(long totalBytes, String[] names, int[] statuses, int[] errorCodes);
}
