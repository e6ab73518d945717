package com.garnetro.smartaligner.utils;

/**
 * Marker interface.
 */
interface DeviceMarker {

}
