package com.priterex.android.essentialkit.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;

/**
 * A headless fragment that starts an Intent, or asks for permissions, on behalf of its Activity,
 * hands the outcome to a listener and removes itself.
 */
public class ConnectorFragment extends Fragment {

    private static final String TAG = "ConnectorFragment";
    private static final int REQUEST_CODE = 1;

    private Intent intent;
    private String[] permissions;
    private IFragmentResultListener listener;

    /**
     * Starts the intent for a result. The listener gets the result code and data, or
     * RESULT_CANCELED with no result available when no activity takes the intent.
     */
    public static void launchIntent(Intent intent, Activity activity, IFragmentResultListener listener) {
        ConnectorFragment fragment = new ConnectorFragment();
        fragment.intent = intent;
        fragment.listener = listener;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
    }

    /**
     * Asks the system for the permissions. The listener gets RESULT_OK only when every one of them
     * is granted, else RESULT_CANCELED.
     */
    public static void launchPermissionRequest(String[] permissions, Activity activity, IFragmentResultListener listener) {
        ConnectorFragment fragment = new ConnectorFragment();
        fragment.permissions = permissions;
        fragment.listener = listener;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (permissions != null) {
            requestPermissions(permissions, REQUEST_CODE);
        } else if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            deliver(Activity.RESULT_CANCELED, null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        deliver(resultCode, data, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, which counts as not granted.
        int resultCode = grantResults.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                resultCode = Activity.RESULT_CANCELED;
            }
        }
        deliver(resultCode, null, true);
    }

    private void deliver(int resultCode, Intent data, boolean isActivityResultAvailable) {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        listener.onResult(resultCode, data, isActivityResultAvailable);
    }
}
