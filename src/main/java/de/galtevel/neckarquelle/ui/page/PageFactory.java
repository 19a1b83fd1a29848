/*
 * ViewSwitcher factory that builds a TiledView from the tile images of the document's first page
 * and shows it before handing it back.
 */
package de.galtevel.neckarquelle.ui.page;

import android.app.Activity;
import android.view.View;
import android.widget.ViewSwitcher;

import de.galtevel.neckarquelle.classes.tiled.TileConfig;
import de.galtevel.neckarquelle.classes.tiled.TiledView;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.classes.xml.entity.Page;

/**
 * Stellt die gekachelte View der ersten Page zur Verfügung
 * 
 */
public class PageFactory implements ViewSwitcher.ViewFactory {

    private Activity activity;
    private Document document;
    private Page     currentPage;

    public PageFactory(Activity activity, Document document, Page currentPage) {
        this.activity = activity;
        this.document = document;
        this.currentPage = currentPage;
    }

    @Override
    public View makeView() {
        // Requires at least one page; an empty page list throws here.
        Page page = document.pages.get(0);
        String tilePath = document.getTilePathForPage(page);
        // The file pattern, with column and row placeholders, is appended to the page's tile
        // directory. Tiles are 1024 by 1024, and the full image has the page's width and height.
        TileConfig tileConfig = new TileConfig(tilePath + "tile_%col%_%row%.jpg", 1024, 1024, page.width, page.height);

        TiledView tiledView = new TiledView(activity, tileConfig);
        tiledView.show();
        return tiledView;
    }

}
