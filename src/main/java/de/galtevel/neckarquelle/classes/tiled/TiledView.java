package de.galtevel.neckarquelle.classes.tiled;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

/**
 * Draws a page from its tiles, scaled so the whole page fits into the view.
 */
public class TiledView extends View {

    private final TileConfig config;

    /**
     * tiles[col][row]; a tile file that could not be read stays null and is not drawn.
     */
    private Bitmap[][] tiles;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public TiledView(Activity activity, TileConfig config) {
        super(activity);
        this.config = config;
    }

    /**
     * Loads the tile bitmaps and redraws the view.
     */
    public void show() {
        tiles = new Bitmap[config.getColumns()][config.getRows()];
        for (int col = 0; col < config.getColumns(); col++) {
            for (int row = 0; row < config.getRows(); row++) {
                String path = config.getTilePath(col, row);
                tiles[col][row] = BitmapFactory.decodeFile(path);
                if (tiles[col][row] == null) {
                    Log.e("TiledView.show", String.format("Tile not readable: %s", path));
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tiles == null) {
            return;
        }
        float scale = Math.min(getWidth() / (float) config.getWidth(), getHeight() / (float) config.getHeight());
        for (int col = 0; col < tiles.length; col++) {
            for (int row = 0; row < tiles[col].length; row++) {
                Bitmap tile = tiles[col][row];
                if (tile == null) {
                    continue;
                }
                // Edge tiles may be smaller than the tile size, so their own size is drawn.
                float left = col * config.getTileWidth() * scale;
                float top = row * config.getTileHeight() * scale;
                RectF dst = new RectF(left, top, left + tile.getWidth() * scale, top + tile.getHeight() * scale);
                canvas.drawBitmap(tile, null, dst, paint);
            }
        }
    }
}
