package net.evdarel.worldtides;

/**
 * Holds the port name shown in one favourites row.
 */
class FavoritesListItem {
    String value;
    FavoritesListItem(String s) {
        value = s;
    }
}
