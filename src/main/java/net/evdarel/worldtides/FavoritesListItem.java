package net.evdarel.worldtides;

/**
 * Holds the port id and name shown in one favourites row, and whether its box is ticked.
 */
class FavoritesListItem {
    String portId;
    String value;
    boolean checked;
    FavoritesListItem(String s) {
        value = s;
    }
}
