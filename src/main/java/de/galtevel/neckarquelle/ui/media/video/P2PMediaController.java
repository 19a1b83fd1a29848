/*
 * A MediaController whose anchor is fixed to the view given to the Context-and-View constructor.
 * Any later setAnchorView call reuses that view, and with the other constructors the kept anchor
 * stays null.
 */
package de.galtevel.neckarquelle.ui.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

public class P2PMediaController extends MediaController {

    private View anchorView;

    public P2PMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public P2PMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public P2PMediaController(Context context) {
        super(context);
    }

    public P2PMediaController(Context context, View anchor) {
        super(context);
        super.setAnchorView(anchor);
        anchorView = anchor;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(anchorView);
    }

}
