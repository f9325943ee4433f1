/*
 * Groups the callbacks by operation: asset selection and saving report onSuccess or onFailure with
 * an error message, while the two access requests report a single completion status.
 */
package com.priterex.android.essentialkit.features.mediaservices;

import com.priterex.android.essentialkit.common.Asset;

/**
 * The listeners through which MediaServices reports its results.
 */
public interface IMediaServices {

    interface IMediaAssetSelectionListener {
        void onSuccess(Asset asset);

        void onFailure(String error);
    }

    interface IRequestCameraAccessListener {
        void onComplete(CameraAccessStatus status);
    }

    interface IRequestGalleryAccessListener {
        void onComplete(GalleryAccessStatus status);
    }

    interface ISaveAssetToGalleryListener {
        void onSuccess();

        void onFailure(String error);
    }
}
