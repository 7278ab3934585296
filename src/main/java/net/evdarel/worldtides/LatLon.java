/*
 * Holds a latitude and longitude as floats, set by the constructor.
 */
package net.evdarel.worldtides;

/**
 * Latitude and longitude.
 */

class LatLon {
  float lat = 0;
  float lon = 0;

  LatLon(float latitude, float longitude) {
    lat = latitude;
    lon = longitude;
  }
}
