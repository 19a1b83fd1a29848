package de.galtevel.neckarquelle.ui.base;

import de.galtevel.neckarquelle.ui.root.RootActivity;

/**
 * Top toolbar as the fragments configure it.
 */
public interface IToolbarTop {

    void show();

    void hide();

    void showCenterText(String txt);

    void showButtonInhalt();

    void showButtonAktuelles();

    void showSearchBar();

    void hideSearchBar();

    void showNews();

    /**
     * The activity that receives the search and news events.
     */
    void setEventHandler(RootActivity activity);
}
