/*
 * Camera permission state, telling never-asked (NotDetermined) from refused (Denied).
 */
package com.priterex.android.essentialkit.features.mediaservices;

public enum CameraAccessStatus {
    NotDetermined,
    Authorized,
    Denied
}
