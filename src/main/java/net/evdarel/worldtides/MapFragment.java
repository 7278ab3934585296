package net.evdarel.worldtides;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Map Fragment.
 *
 */
public class MapFragment extends MyFragment {

    static final int REQUEST_LOCATION = 1;
    private static final String TAG = "MapFragment";
    protected MainActivity _mainActivity;
    private MapView _map;
    private MyLocationProvider _locationProvider;

    /**
     * On create new instance.
     *
     * @param mainActivity  The main activity.
     * @return a new MapFragment.
     */
    static public MapFragment newInstance(MainActivity mainActivity) {
        MapFragment fragment = new MapFragment();
        fragment._mainActivity = mainActivity;
        return fragment;
    }

    /**
     * On create options menu.
     *
     * @param menu              Menu.
     * @param menuInflater      Inflater.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_map, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * On create view.
     *
     * @param inflater              Inflater.
     * @param container             Container.
     * @param savedInstanceState    State info.
     * @return the view.
     */
    @Override
    public View onCreateView (
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view.
        final View view = inflater.inflate(R.layout.fragment_map, container, false);

        // This fragment has an options menu.
        setHasOptionsMenu(true);

        // Setup map.
        _map = (MapView) view.findViewById(R.id.map);

        PortInfo portInfo = Data.getPortInfo(Data.instance().portId);
        _map.setLocation(portInfo.lat, portInfo.lon, 128);

        // Setup favorite button.
        View addToFavorites = view.findViewById(R.id.add_to_favorites);
        addToFavorites.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Add selected port to favorites list.
                MapView map = (MapView)view.findViewById(R.id.map);
                Data.instance().portId = map.selectedPortId();

                ArrayList<String> favorites = Data.instance().getFavorites();
                if (favorites.indexOf(Data.instance().portId)==-1) {
                    favorites.add(0, Data.instance().portId);
                    Data.saveFavorites(favorites);
                }

                // Load tide graph.
                _mainActivity.loadTideGraph();
            }
        });

        // Setup view button.
        View viewButton = view.findViewById(R.id.view);
        viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Select port and load tide graph.
                MapView map = (MapView)view.findViewById(R.id.map);
                Data.instance().portId = map.selectedPortId();

                // Load tide graph.
                _mainActivity.loadTideGraph();
            }
        });

        return view;
    }

    /**
     * Set port id for use as the selected pin.
     *
     * @param portId        Port id.
     */
    public void setPortId(String portId) {
        PortInfo portInfo = Data.getPortInfo(portId);
        if (portInfo != null) {
            _map.setLocation(portInfo.lat, portInfo.lon, 128);
        }

        _map.invalidate();
    }

    /**
     * Options menu item selected.
     *
     * @param item  Menu item selected.
     * @return true if handled, false if not.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                SearchDialog dialog = SearchDialog.newInstance(_mainActivity, this);
                dialog.show(_mainActivity.getSupportFragmentManager(), "NoticeDialogFragment");
                return true;
            // Get current location.
            case R.id.action_gps:
                // Check permission. In Android 6 or up we have to ask the user.
                if (ContextCompat.checkSelfPermission(
                        getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted, request it.
                    requestPermissions(
                            new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                            REQUEST_LOCATION);
                } else {
                    getPosition();
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Show error message dialog.
     *
     * @param errorMessage      Error message.
     */
    void showErrorMessage(String errorMessage) {
        new AlertDialog.Builder(getContext(),
                android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(R.string.error)
            .setMessage(errorMessage)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing. Dialog is removed automatically.
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }

    /**
     * On receiving permission request result.
     *
     * @param requestCode   Request code.
     * @param permissions   Permissions.
     * @param grantResults  Grant results.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getPosition();
            } else {
                // Permission denied.
                showErrorMessage(getString(R.string.permission_denied));
            }
        }
    }

    /**
     * Get current location and show it on the map.
     */
    void getPosition() {
        MyLocationProvider.LocationCallback locationCallback =
            new MyLocationProvider.LocationCallback() {
                @Override
                public void onNewLocationAvailable(float lat, float lon) {
                    _map.setLocation(lat, lon, 128);
                    _map.invalidate();
                }

                @Override
                public void locationServicesNotEnabled() {
                    showErrorMessage(getString(R.string.location_services_not_enabled));
                }

                @Override
                public void updateLocationInBackground(float lat, float lon) {
                    _map.setLocation(lat, lon, 128);
                    _map.invalidate();
                    _locationProvider.onLocationPause();
                }

                @Override
                public void networkListenerInitialised() {
                }

                @Override
                public void locationRequestStopped() {

                }
            };
        _locationProvider = new MyLocationProvider.Builder()
            .setContext(getContext())
            .setListener(locationCallback)
            .create();
        _locationProvider.requestLocation();
    }
}
