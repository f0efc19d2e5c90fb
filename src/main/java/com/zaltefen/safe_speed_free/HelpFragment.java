/*
 * Shows the help screen as a local HTML page in a WebView, picking its language from the global
 * settings, and posts a help-mode notice when the fragment becomes visible.
 */
package com.zaltefen.safe_speed_free;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HelpFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_help, container, false);
        this.webView = (WebView) rv.findViewById(R.id.id_help_web_view);
        return rv;
    }

    public void loadHelpPage() {
        // Needs onCreateView to have run and the fragment to be attached to a MainActivity;
        // language 1 picks the Russian page, any other value the English one.
        if (((MainActivity) getActivity()).getGlobalSettingsFragment().getInterfaceLanguage() == 1) {
            this.webView.loadUrl("file:///android_asset/ru_help.html");
        } else {
            this.webView.loadUrl("file:///android_asset/en_help.html");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            Informer.showMessage(getString(R.string.str_help_mode));
        }
    }
}
