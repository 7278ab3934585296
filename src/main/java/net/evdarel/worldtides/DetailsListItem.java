/*
 * Holds one details-list row, either an event or a date header; headers reuse value for the date
 * text and leave type, time and image unset.
 */
package net.evdarel.worldtides;

class DetailsListItem {
    boolean isHeader = false;
    String type;
    int image;
    String time;
    String value;
    long timestamp;
    DetailsListItem(String type, String time, String value, long timestamp, int image) {
        this.type = type;
        this.time = time;
        this.value = value;
        this.timestamp = timestamp;
        this.image = image;
    }
    DetailsListItem(String header, long timestamp) {
        isHeader = true;
        this.value = header;
        this.timestamp = timestamp;
    }
}
