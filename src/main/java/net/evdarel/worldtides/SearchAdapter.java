/*
 * Draws search results as rows showing each port's name, which it looks up from the row's port id
 * through Data.getPortInfo. Tapping a row hands that row's port id to SearchDialog.setPortId,
 * which passes it to the map and closes the dialog.
 */
package net.evdarel.worldtides;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends ArrayAdapter<SearchListItem>
{
    private Context _context;
    /**
     * This is the same list given to ArrayAdapter, so row positions index into it directly.
     */
    private List<SearchListItem> _itemList;
    private SearchDialog _searchDialog;

    public SearchAdapter(Context context, ArrayList<SearchListItem> itemList, SearchDialog searchDialog)
    {
        super(context, 0, itemList);

        _context = context;
        _itemList = itemList;
        _searchDialog = searchDialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SearchListItem searchListItem = _itemList.get(position);

        View view = convertView;
        if (view == null)
        {
            // Inflation happens only when the ListView offers no recycled row; a recycled row
            // keeps its layout and only gets a new listener and name.
            view = LayoutInflater.from(_context).inflate(R.layout.search_item, parent, false);
        }

        // The listener is attached again on every bind. It looks up the row's position when
        // clicked instead of capturing the position parameter, so a recycled row reports the port
        // it shows now.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The cast requires that the row's direct parent is the ListView.
                ListView list = (ListView) view.getParent();
                int position = list.getPositionForView(view);
                SearchListItem searchListItem = _itemList.get(position);
                _searchDialog.setPortId(searchListItem.portId);
            }
        });

        TextView portName = (TextView) view.findViewById(R.id.textView_value);
        PortInfo port = Data.getPortInfo(searchListItem.portId);
        portName.setText(port.name);

        return view;
    }
}
