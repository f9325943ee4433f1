/*
 * Gallery permission state, with the same three outcomes as camera access.
 */
package com.priterex.android.essentialkit.features.mediaservices;

public enum GalleryAccessStatus {
    NotDetermined,
    Authorized,
    Denied
}
