// Stand-in for Google Maps Android API v2's CameraUpdate: a camera move (the stand-in map has no camera).
package com.google.android.gms.maps;

public class CameraUpdate {
}
