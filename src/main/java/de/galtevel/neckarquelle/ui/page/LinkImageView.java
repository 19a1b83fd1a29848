/*
 * Image view that carries a Page.Link and its ActionType, shows a symbol icon for gallery and
 * video types, and can be positioned over a given rectangle.
 */
package de.galtevel.neckarquelle.ui.page;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.widget.ImageView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.ui.page.action.ActionType;

public class LinkImageView extends ImageView {
    private final Page.Link link;
    private final ActionType actionType;

    public LinkImageView(Context context, Page.Link link, ActionType actionType) {
        super(context);
        this.link = link;
        this.actionType = actionType;
        // Types other than Gallery and VideoRes get no drawable.
        if (this.actionType == ActionType.Gallery) {
            this.setImageDrawable(getResources().getDrawable(R.drawable.sym_gallery));
        }
        if (this.actionType == ActionType.VideoRes) {
            this.setImageDrawable(getResources().getDrawable(R.drawable.sym_video));
        }
    }

    public Page.Link getLink() {
        return link;
    }

    public ActionType getActionType() {
        return actionType;
    }

    /**
     * Sets the four edges directly and also uses the rectangle's size as the minimum size.
     * Example: Rect(10, 20, 110, 70) gives a minimum width of 100 and a minimum height of 50.
     */
    public void setRect(final Rect r) {
        this.setRight(r.right);
        this.setLeft(r.left);
        this.setTop(r.top);
        this.setBottom(r.bottom);
        this.setMinimumHeight(r.bottom - r.top);
        this.setMinimumWidth(r.right - r.left);
        Log.i(LinkImageView.class.getSimpleName() + ".setRect", String.format("RECT: %s", r.toString()));
    }
}
