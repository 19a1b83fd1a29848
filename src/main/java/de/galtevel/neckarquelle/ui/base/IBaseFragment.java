package de.galtevel.neckarquelle.ui.base;

/**
 * A fragment shown in the stage of the RootActivity.
 */
public interface IBaseFragment {

    /**
     * Fills the top and bottom toolbar with the buttons of this fragment.
     */
    void configToolbars(IToolbarTop top, IToolbarBottom bottom);
}
