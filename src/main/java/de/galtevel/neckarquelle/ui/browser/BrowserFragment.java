/*
 * Shows the context's current browser URL in a WebView and sets up the toolbars: the top one is
 * hidden and the bottom one holds only a home button. The home button and the back action share
 * actionBack, which picks the screen to return to from the ARG_IS_FROM_ARTICLE argument and the
 * current page held in the P2PApplication context.
 */
package de.galtevel.neckarquelle.ui.browser;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

/**
 * In-app browser showing the context's current browser URL.
 */
public class BrowserFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * Boolean argument: true when opened from an article, back then returns to it.
     */
    public static final String ARG_IS_FROM_ARTICLE = "kIsFromArticle";

    public BrowserFragment() {
        super();
    }

    @Override
    public void configToolbars(IToolbarTop topToolbar, IToolbarBottom bottomToolbar) {
        // The top toolbar is hidden rather than configured, so no top buttons show over the page.
        topToolbar.hide();

        // clean runs first so the buttons of the previous fragment are gone before the home button
        // is set.
        bottomToolbar.clean();
        ImageButton centerButton = new ImageButton(rootActivity.getApplicationContext());
        centerButton.setId(BTN_HOME);
        centerButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        centerButton.setImageResource(R.drawable.icn_home);
        centerButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
        bottomToolbar.setCenterButton(centerButton);
        // The listener is this fragment; onClick routes BTN_HOME to actionBack.
        centerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case BTN_HOME:         // Home Navigation Button
                actionBack();
                break;

            default:
        }
    }

    /**
     * Back to the current article when opened from one, else to the current page or, without
     * one, to the kiosk. Always returns true.
     */
    @Override
    public boolean actionBack() {
        Bundle args = getArguments();
        // Without arguments, or without the flag, the fragment falls back to the page or kiosk
        // path.
        if (args != null && args.getBoolean(ARG_IS_FROM_ARTICLE, false)) {
            rootActivity.openArticle(P2PApplication.context().getCurrentArticle());
        } else {
            Page page = P2PApplication.context().getCurrentPage();
            if (page != null) {
                rootActivity.openPage(page);
            } else {
                rootActivity.openKiosk();
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nowhere to attach the view, so none is created and the URL
        // is not loaded.
        if (container == null) {
            return null;
        }

        String url = P2PApplication.context().getCurrentBrowserURL();
        Log.i("BrowserFragment.onCreateView", String.format("URL: %s", url));

        WebView webView = new WebView(getActivity());
        // Links followed in the page stay in this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return webView;
    }
}
