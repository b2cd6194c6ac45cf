package com.lordetro.geofencing;

/**
 * Callback for geofence enter (true) or exit (false) with the numeric geofence id.
 */
public interface GeofenceListener {
  /**
   * Interface fields are implicitly static final, so every listener shares this same id.
   */
  public String id = "";
  public void onZoneTransition(boolean enter, long regionId);
}
