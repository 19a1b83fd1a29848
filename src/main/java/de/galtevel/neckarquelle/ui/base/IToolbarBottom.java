package de.galtevel.neckarquelle.ui.base;

import android.view.View;
import android.widget.ImageButton;

/**
 * Bottom toolbar as the fragments configure it.
 */
public interface IToolbarBottom {

    /**
     * Removes all buttons.
     */
    void clean();

    void setLeftButtons(View... buttons);

    void setRightButtons(View... buttons);

    void setCenterButton(ImageButton btn);
}
