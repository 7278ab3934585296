/*
 * Holds an event's type string together with its long timestamp.
 */
package net.evdarel.worldtides;

class SunMoonEvent
{
    public String type;
    public long timestamp;

    SunMoonEvent(String _type, long _timestamp)
    {
        type = _type;
        timestamp = _timestamp;
    }
}
