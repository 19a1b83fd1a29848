package de.galtevel.neckarquelle.ui.imagegallery;

import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.BaseItem;

/**
 * @Klassenbeschreibung Adapter for the ImageGallery
 */

public class ImageGallery {

    private final BaseItem gallery;

    public ImageGallery(BaseItem gallery) {
        super();
        this.gallery = gallery;
    }

    /**
     * Rückgabe Anzahl Bilder im Array
     *
     * @return
     */
    public int imageCount() {
        // Valid positions for getImagePath and getImageText are 0 to imageCount() - 1.
        return gallery.images.size();
    }

    /**
     * Ruft den Pfad des Bildes ab
     *
     * @return
     */
    public String getImagePath(int position) {
        return String.format("%s%s",
                FileSystem.fileSystem().getResourcePath(P2PApplication.context().getCurrentDocument().getProduktkennung()) + "/",
                gallery.images.get(position).url.replace("file://", ""));
    }

    /**
     * Gibt den Bilduntertext an
     *
     * @param position
     * @return
     */
    public String getImageText(int position) {
        return gallery.images.get(position).text;
    }
}
