/*
 * Shows one favorited article's stored HTML in a WebView inside a centred dialog that has no
 * title, a transparent background and no screen-edge limits. The constructor keeps the entity to
 * display. onCreate must configure the window first, then set the layout, then load the HTML into
 * the layout's WebView. onClick closes the dialog.
 */
package de.galtevel.neckarquelle.ui.favorites;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.classes.persistence.entity.FavoritesEntity;
import de.galtevel.neckarquelle.ui.root.RootActivity;

/**
 * @Klassenbeschreibung Dieser Dialog stellt ein Favorisierten Artikel in seinem Originallayout dar.
 */

public class FavoritesDialog extends Dialog implements android.view.View.OnClickListener {

    private final FavoritesEntity favoritesArticle;
    private final RootActivity eventHandler;

    public FavoritesDialog(RootActivity eventHandler, FavoritesEntity favoritesArticle) {
        super(eventHandler);

        this.favoritesArticle = favoritesArticle;
        this.eventHandler = eventHandler;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();

        // Fenster ohne Begrenzung durch den Bildschirmrand
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // requestFeature has to come before setContentView below, because Android throws once
        // content has been added to the window.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.setGravity(Gravity.CENTER);

        // Hintergrund transparent
        window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));

        // Layout setzen
        this.setContentView(R.layout.article_favorites_dialog_layout);

        WebView detailWebView = (WebView) findViewById(R.id.favoritesArticleWebView);

        // loadDataWithBaseURL takes the HTML string as it is, and relative references in the
        // article resolve against the base URL given first.
        detailWebView.loadDataWithBaseURL("/", this.favoritesArticle.getArticleHTML(), "text/html", "UTF-8", "");
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
