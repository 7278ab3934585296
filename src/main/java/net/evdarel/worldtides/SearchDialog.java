/*
 * Shows a search box above a result list for picking a port. Each change to the text clears the
 * old results, and a query of two or more characters asks Data.findPorts for matches. Only enabled
 * ports go into a fresh SearchAdapter, and the first of them is kept as the Enter key's default.
 * Enter picks that default, and tapping a row picks that row; both go through setPortId, which
 * passes the port to the map fragment and closes the dialog. _dialog is set in onCreateDialog, and
 * the listeners and setPortId rely on it being set.
 */
package net.evdarel.worldtides;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchDialog extends DialogFragment
{
    /**
     * Set only by newInstance and not kept in the saved state, so it is null when the system
     * re-creates the dialog.
     */
    private MapFragment _mapFragment;
    /**
     * An empty value means there is no enabled match, so Enter only closes the dialog.
     */
    private String _firstPortId = "";
    private Dialog _dialog;

    public static SearchDialog newInstance(MainActivity activity, MapFragment mapFragment)
    {
        SearchDialog searchDialog = new SearchDialog();

        searchDialog._mapFragment = mapFragment;

        return searchDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.search, null);
        builder.setView(view);

        _dialog = builder.create();

        ArrayList<SearchListItem> searchListItems = new ArrayList<SearchListItem>();
        // The list starts empty, and each text change replaces its adapter.
        final SearchAdapter searchAdapter = new SearchAdapter(getContext(), searchListItems, this);
        final ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(searchAdapter);

        final EditText searchName = (EditText) view.findViewById(R.id.name);
        searchName.setInputType(InputType.TYPE_CLASS_TEXT);

        searchName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                String query = searchName.getText().toString();

                ArrayList<SearchListItem> searchListItems = new ArrayList<SearchListItem>();
                // Queries of fewer than two characters produce an empty list, clearing earlier
                // results and the Enter key's default.
                _firstPortId = "";
                if (query.length() >= 2)
                {
                    PortInfo[] portInfos = Data.findPorts(query);

                    for (PortInfo portInfo : portInfos)
                    {
                        // Disabled ports are left out of both the list and the Enter default.
                        if (portInfo.enabled)
                        {
                            // Only the first enabled match is kept. For example, if the results
                            // are disabled A, then enabled B, then enabled C, the list shows B and
                            // C and Enter picks B.
                            if (_firstPortId.isEmpty())
                            {
                                _firstPortId = portInfo.portId;
                            }

                            searchListItems.add(new SearchListItem(portInfo.portId));
                        }
                    }
                }

                // Each text change builds a new adapter over a new list instead of editing the
                // current one.
                final SearchAdapter searchAdapter = new SearchAdapter(getContext(), searchListItems, SearchDialog.this);
                listView.setAdapter(searchAdapter);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });

        searchName.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                boolean handled = false;
                // Several action codes are accepted, so both the hardware Enter key (IME_NULL) and
                // the soft keyboard's Next and Done keys select the default port.
                if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (actionId == EditorInfo.IME_NULL) ||
                        (actionId == KeyEvent.KEYCODE_ENTER) ||
                        (actionId == EditorInfo.IME_ACTION_DONE))
                {
                    // If there is a port, then display it.
                    if (!_firstPortId.isEmpty())
                    {
                        // setPortId closes the dialog itself, and the dismiss below runs as well.
                        setPortId(_firstPortId);
                    }

                    // Close dialog
                    _dialog.dismiss();

                    // Returning true consumes the action, so the keyboard does not go on with its
                    // own handling.
                    handled = true;
                }

                return handled;
            }
        });

        // The Close button only dismisses the dialog; no port is chosen.
        final Button closeButton = (Button) view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _dialog.dismiss();
            }
        });


        return _dialog;
    }

    /**
     * Shared by row taps and the Enter key, so choosing a port always closes the dialog. A dialog
     * the system restored has no map fragment, so it only closes.
     */
    public void setPortId(String portId)
    {
        if (_mapFragment != null)
            _mapFragment.setPortId(portId);

        _dialog.dismiss();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

}
