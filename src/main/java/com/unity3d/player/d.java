/*
 * Overloads are told apart only by parameter types, so the arguments passed, such as one name, a
 * name array or an added callback, pick which one runs.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * The asset pack operations that the player calls.
 */
interface d {
    Object a(IAssetPackManagerDownloadStatusCallback callback);

    void a(String[] packNames);

    String a(String packName);

    void a(String[] packNames, IAssetPackManagerDownloadStatusCallback callback);

    void a(String[] packNames, IAssetPackManagerStatusQueryCallback callback);

    void b(String packName);

    void a(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    void a(Object listener);
}
