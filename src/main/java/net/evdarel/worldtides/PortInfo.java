/*
 * Holds a port's id, enabled flag, name, coordinates and timezone ID; Plot reads timezone for its
 * calendars.
 */
package net.evdarel.worldtides;

class PortInfo {
	String portId = "";
	boolean enabled = false;
	String name = "";
	float lat = 0.0f;
	float lon = 0.0f;
	String timezone = "";
	
	PortInfo(String portId, boolean enabled, String name, float lat, float lon,
			String timezone) {
		this.portId = portId;
		this.enabled = enabled;
		this.name = name;
		this.lat = lat;
		this.lon = lon;
		this.timezone = timezone;
	}
}
