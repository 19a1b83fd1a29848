/*
 * Maps a touch position on a page to the action of the page link whose region contains it, and
 * pairs an ActionType with that link. The type comes from the link's type string through
 * ActionType.getTypeBy. The getters then look up the link's id in the current document held by the
 * application context, or return the link's url.
 */
package de.galtevel.neckarquelle.ui.page.action;

import android.graphics.Point;

import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.tiled.TileConfig;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.BaseItem;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGallery;

public class ActionEvent {
    ActionType actionType;
    /**
     * Null for events built with the type-only constructor, such as the Empty result of a touch
     * that hits no region.
     */
    Page.Link link;

    public ActionEvent(ActionType actionType, Page.Link link) {
        this.actionType = actionType;
        this.link = link;
    }

    public ActionEvent(ActionType actionType) {
        this.actionType = actionType;
        this.link = null;
    }

    @Override
    public String toString() {
        return "ActionEvent{" +
                "actionType=" + actionType +
                ", link=" + link +
                '}';
    }

    /**
     * Return the ActionEvent for a given touch event inside a page
     * @param point touch event position
     * @param config tile configuration providing the page
     * @return an empty action event if no action found, the action event else
     */
    public static ActionEvent getActionForTouchInPage( Point point, TileConfig config ) {
        return getActionForTouchInPage(point, config.getPage());
    }

    /**
     * Scans every region of every link without stopping at a hit, so when regions overlap, the
     * link later in p.links wins; e.g. hits in links 0 and 2 give link 2. No hit gives an Empty
     * event with a null link.
     */
    public static ActionEvent getActionForTouchInPage( Point point, Page p ) {
        ActionEvent actionEvent = null;

        for(int i = 0; i < p.links.size(); i++) {
            final Page.Link link = p.links.get(i);

            for (int j = 0; j < link.region.size(); j++) {

                if(link.region.get(j).contains(point.x, point.y)) {
                    // An unknown link type string still yields an event, typed Empty by getTypeBy,
                    // but carrying the hit link.
                    actionEvent = new ActionEvent(ActionType.getTypeBy(link.typ), link);
                }
            }
        }

        // No region hit: create empty action event
        if (actionEvent != null) {
            return actionEvent;
        } else {
            return new ActionEvent(ActionType.Empty);
        }

    }

    public ActionType getActionType() {
        return actionType;
    }

    /**
     * Dereferences link, so this and the other lookup getters need an event that was created with
     * a link.
     */
    public Article getArticle() {
        return P2PApplication.context().getCurrentDocument().getArticleByID(link.id);
    }

    public BaseItem getBaseItem() {
        return P2PApplication.context().getCurrentDocument().getRessourceByID(link.id);
    }

    public ImageGallery getImageGallery() {
        return P2PApplication.context().getCurrentDocument().getImageGalleryByID(link.id);
    }

    public String getUrl() {
        return link.url;
    }
}
