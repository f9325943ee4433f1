package com.priterex.android.essentialkit.common.interfaces;

import android.content.Intent;

/**
 * Receives the result code and data of an activity started by a ConnectorFragment.
 * isActivityResultAvailable is false when the activity could not be started at all.
 */
public interface IFragmentResultListener {
    void onResult(int resultCode, Intent data, boolean isActivityResultAvailable);
}
