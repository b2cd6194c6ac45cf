package com.lordetro.geofencing;

/**
 * Result of startBackgroundLocationScan.
 */
enum GeofenceHandlerState {
    OK,
    // if no zones added
    NO_LOCATIONS,
    // if app does not have location permission
    NO_LOCATION_PERMISSION,
    // if app does not have fine-location permission
    NO_PRECISE_LOCATION_PERMISSION,
    // if geofencing is not available on device
    NOT_AVAILABLE,
    // if geofencing errored due to unknown reason
    UNKNOWN_ERROR
}
