/*
 * Holds unit constants; for example, 2 metres times METERS_TO_FEET gives about 6.56 feet.
 */
package net.evdarel.worldtides;

public class Utils
{
    // UNITS
    static final float METERS_TO_FEET = 3.28084f;
}
