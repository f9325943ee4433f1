/*
 * Receives one pack's state, byte counts and error code per update.
 */
package com.unity3d.player;

public interface IAssetPackManagerDownloadStatusCallback {
    void onStatusUpdate(String name, int status, long totalBytes, long bytesDownloaded, int transferProgress, int errorCode);
}
