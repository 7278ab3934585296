/*
 * Holds a set of tide level samples, tide events, their time bounds, a sample time and an expired
 * flag. The counts are stored apart from the arrays, and the setters only replace the array
 * references.
 */
package net.evdarel.worldtides;

class TideData
{
    boolean expired;        // True if the data is expired.
    float[] levels;
    int numLevels;          // The number of tide levels.
    long startTimestamp;
    long endTimestamp;
    long sampleTime;
    int numEvents;
    TideEvent[] events;

    /**
     * A new object is not expired, has null arrays, and has zero counts and times.
     */
    TideData()
    {
        expired = false;
        levels = null;
        numLevels = 0;
        startTimestamp = 0;
        endTimestamp = 0;
        sampleTime = 0;
        numEvents = 0;
        events = null;
    }

    public void setLevels(float[] _levels)
    {
        levels = _levels;
    }

    public void setEvents(TideEvent[] _events)
    {
        events = _events;
    }
}
