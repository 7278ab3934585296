/*
 * Holds one tide event's type, level and timestamp, where the timestamp is truncated from a
 * double.
 */
package net.evdarel.worldtides;

class TideEvent
{
    String type;
    float level;
    long timestamp;

    TideEvent(String _type, float _level, double _timestamp)
    {
        type = _type;
        level = _level;
        // The cast drops the fraction, so a timestamp of 1.9 is stored as 1.
        timestamp = (long) _timestamp;
    }
}
