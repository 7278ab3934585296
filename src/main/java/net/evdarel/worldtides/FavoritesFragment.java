package net.evdarel.worldtides;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists favourite ports. Tapping a row opens its tide graph; checked rows can be deleted from the
 * options menu.
 */
public class FavoritesFragment extends MyFragment {

    private OnFragmentInteractionListener mListener;
    private MainActivity _mainActivity;

    public static FavoritesFragment newInstance(MainActivity activity) {
        FavoritesFragment fragment = new FavoritesFragment();
        // _mainActivity is set only here, so instances created any other way have none.
        fragment._mainActivity = activity;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Setup the data for the list view that will be displayed.
        ArrayList<String> items = Data.instance().getFavorites();
        ArrayList<FavoritesListItem> data = new ArrayList<>();

        for (String portId : items) {
            PortInfo portInfo = Data.getPortInfo(portId);
            // Ids with no PortInfo are skipped, so each row keeps its own port id.
            if (portInfo != null) {
                FavoritesListItem item = new FavoritesListItem(portInfo.name);
                item.portId = portId;
                data.add(item);
            }
        }

        FavoritesAdapter adapter = new FavoritesAdapter(getContext(), data, this);
        ((ListView)view.findViewById(R.id.list)).setAdapter(adapter);

        // The options menu is only shown once an item is checked.
        setHasOptionsMenu(false);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_favorites, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Called by the FavoritesAdapter class when a list item is selected.
    public void selectedRow(int rowIndex) {
        ListView listView = (ListView) getView().findViewById(R.id.list);
        Data.instance().portId = ((FavoritesListItem)listView.getItemAtPosition(rowIndex)).portId;
        _mainActivity.loadTideGraph();
    }

    public void updateMenu() {
        View view = getView();
        ListView listView = (ListView) view.findViewById(R.id.list);
        // The ticks are read from the items, which cover every row, on screen or not.
        int count = listView.getCount();
        boolean hasChecked = false;
        for (int pos=0; pos<count; ++pos) {
            if (((FavoritesListItem)listView.getItemAtPosition(pos)).checked) {
                hasChecked = true;
                break;
            }
        }
        setHasOptionsMenu(hasChecked);
    }

    public void deleteItems() {
        ArrayList<String> items = Data.instance().getFavorites();
        ArrayList<String> updated = new ArrayList<>(items);
        ListView listView = (ListView) getView().findViewById(R.id.list);
        int count = listView.getCount();
        for (int pos=0; pos<count; ++pos) {
            // Checked rows are removed by port id. Unchecked rows, and ids with no row, are kept.
            FavoritesListItem item = (FavoritesListItem)listView.getItemAtPosition(pos);
            if (item.checked)
                updated.remove(item.portId);
        }
        Data.saveFavorites(updated);
        // Reload the favorites view so that we display the updated list of favorites.
        _mainActivity.loadView(R.id.nav_favorites);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the delete action is handled here; everything else goes to the superclass.
        if (item.getItemId() != R.id.action_delete)
            return super.onOptionsItemSelected(item);

        // Delete the checked favorites.
        deleteItems();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements the interface; otherwise it stays
        // null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
    }
}
