package de.galtevel.neckarquelle.classes.tiled;

import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.classes.xml.entity.Page;

/**
 * Describes the tiles of one page: a file pattern with %col% and %row% (counted from 0), the
 * tile size and the page size in pixels.
 */
public class TileConfig {

    private final String tilePathPattern;
    private final int tileWidth;
    private final int tileHeight;
    private final int width;
    private final int height;

    public TileConfig(String tilePathPattern, int tileWidth, int tileHeight, int width, int height) {
        this.tilePathPattern = tilePathPattern;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.width = width;
        this.height = height;
    }

    /**
     * A partial tile needs its own column: a width of 2500 gives 3 columns of 1024.
     */
    public int getColumns() {
        return (width + tileWidth - 1) / tileWidth;
    }

    public int getRows() {
        return (height + tileHeight - 1) / tileHeight;
    }

    public String getTilePath(int col, int row) {
        return tilePathPattern.replace("%col%", String.valueOf(col)).replace("%row%", String.valueOf(row));
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The page of the current document whose tile directory the pattern lies in (the tile path
     * ends with the page id and a separator), or null if there is none.
     */
    public Page getPage() {
        Document document = P2PApplication.context().getCurrentDocument();
        for (Page page : document.pages) {
            if (tilePathPattern.startsWith(document.getTilePathForPage(page))) {
                return page;
            }
        }
        return null;
    }
}
