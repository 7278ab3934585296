package net.evdarel.worldtides;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
        Supplies the data for the favorites list view.
 */

public class FavoritesAdapter extends ArrayAdapter<FavoritesListItem> {

    private Context _context;
    private List<FavoritesListItem> _itemList;
    private FavoritesFragment _favoritesFragment;

    public FavoritesAdapter(Context context, ArrayList<FavoritesListItem> items,
                            FavoritesFragment favoritesFragment) {
        super(context, 0, items);
        this._context = context;
        this._itemList = items;
        this._favoritesFragment = favoritesFragment;
    }

    @Override
    public View getView(final int rowIndex, View view, ViewGroup parent) {

        final FavoritesListItem item = _itemList.get(rowIndex);

        if (view == null) {
            view = LayoutInflater.from(_context).inflate(R.layout.favorites_item, parent, false);
        }

        // Listeners are set again on every call because views are recycled, and the captured
        // rowIndex must belong to the current row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment looks up the port id for this row.
                _favoritesFragment.selectedRow(rowIndex);
            }
        });

        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        // The checked state is kept in the item, so a recycled view shows its own row's tick.
        // Clicking it stores the tick and refreshes the options menu.
        checkbox.setChecked(item.checked);
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.checked = ((CheckBox) view).isChecked();
                _favoritesFragment.updateMenu();
            }
        });

        TextView portName = (TextView) view.findViewById(R.id.textView_value);
        portName.setText(item.value);

        return view;
    }
}
