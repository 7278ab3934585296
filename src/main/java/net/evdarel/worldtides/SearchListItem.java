/*
 * Holds one search result's port id; its name is looked up when drawn.
 */
package net.evdarel.worldtides;

class SearchListItem
{
    String portId;

    SearchListItem(String _portId)
    {
        portId = _portId;
    }
}
