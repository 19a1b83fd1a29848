/*
 * Lists the kinds of page action, each keyed by the type string that page links carry.
 */
package de.galtevel.neckarquelle.ui.page.action;

public enum ActionType {
    Empty( "" ),
    VideoRes( "Ressource" ),
    Gallery( "Gallery" ),
    ImageGallery( "ImageGallery" ),
    Video( "Video" ),
    Article( "Article" ),
    Link( "Link" ),
    Browser( "Browser" ),
    Page( "Page" );

    private ActionType(String type) {
        this.type = type;
    }

    private String type;


    /**
     * Matches case-insensitively in declaration order, so "video" gives Video; any string matching
     * no key falls back to Empty.
     */
    public static ActionType getTypeBy(String type) {

        for(ActionType at : values()) {
            if (at.type.equalsIgnoreCase(type)) {
                return at;
            }
        }

        return ActionType.Empty;
    }
}
