package net.evdarel.worldtides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Help fragment.
 *
 */
public class HelpFragment extends MyFragment {

    /**
     * On create new instance.
     *
     * @return a new HelpFragment.
     */
    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        return fragment;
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
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the view.
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        WebView myWebView = (WebView) view.findViewById(R.id.webview);
        String url = "file:///android_asset/" + getResources().getString(R.string.about_html);
        myWebView.loadUrl(url);

        return view;
    }
}
