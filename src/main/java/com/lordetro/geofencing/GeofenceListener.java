package com.lordetro.geofencing;

/**
 * Callback for geofence enter (true) or exit (false) with the numeric geofence id.
 */
public interface GeofenceListener {
  /**
   * The id the app gives this listener; unregisterListener removes listeners by it.
   */
  public String getId();
  public void onZoneTransition(boolean enter, long regionId);
}
