/*
 * Turns the details list into rows on screen: a header item is shown with a layout holding only
 * its date text, and an event item with a layout showing time, label, value and icon. The two
 * view-type methods tell the list there are two layouts and which one each row uses, so a recycled
 * view handed back to getView is of the item's own kind and only needs its fields refilled.
 */
package net.evdarel.worldtides;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
        Supplies the data for the details list view, with date header rows and event rows.
 */

public class DetailsAdapter extends ArrayAdapter<DetailsListItem> {

    private Context _context;
    private List<DetailsListItem> _eventList;
    private static final String TAG = "DetailsListItem";

    /**
     * Layout id 0 is passed because getView inflates its own layouts instead of relying on the
     * ArrayAdapter default.
     */
    public DetailsAdapter(Context context, ArrayList<DetailsListItem> events) {
        super(context, 0, events);
        this._context = context;
        this._eventList = events;
    }

    @Override
    public int getViewTypeCount() {
        // two different row types
        return 2;
    }

    @Override
    public int getItemViewType(int row) {
        // Headers are type 0 and events type 1; every value returned here must stay below
        // getViewTypeCount.
        return _eventList.get(row).isHeader ? 0 : 1;
    }

    @Override
    public View getView(final int rowIndex, View view, ViewGroup parent) {

        final DetailsListItem item = _eventList.get(rowIndex);

        if (view == null) {
            if (item.isHeader)
                view = LayoutInflater.from(_context).inflate(R.layout.details_header, parent, false);
            else
                view = LayoutInflater.from(_context).inflate(R.layout.details_item, parent, false);
        }

        if (item.isHeader) {
            TextView date = (TextView) view.findViewById(R.id.textView_header);
            date.setText(item.value);
        } else {
            TextView date = (TextView) view.findViewById(R.id.textView_date);
            date.setText(item.time);
            TextView type = (TextView) view.findViewById(R.id.textView_type);
            type.setText(item.type);
            TextView level = (TextView) view.findViewById(R.id.textView_value);
            level.setText(item.value);
            ImageView icon = (ImageView) view.findViewById(R.id.imageView_icon);
            icon.setImageResource(item.image);
        }

        return view;
    }
}
