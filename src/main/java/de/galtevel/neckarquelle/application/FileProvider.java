/*
 * Opens files inside the current document's resource path and rejects any URI path that resolves
 * outside it. Which file is served depends on the document that is current at the time openFile is
 * called. constructUri builds content URIs under a fixed prefix. Each other provider operation
 * throws UnsupportedOperationException.
 */
package de.galtevel.neckarquelle.application;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves files from the resource path of the current document, read only.
 */
public class FileProvider extends ContentProvider {

    private static final String URI_PREFIX = "content://de.galtevel.android.localfile";




    /**
     * Convenience function to construct the whole uri for the image with the
     * given path to the local file system.
     * 
     * @param relPath
     *            Is the relative path to the file/image
     * @return the content uri, or relPath itself if it is already absolute
     */
    public static String constructUri(String relPath) {
        // The prefix and relPath are concatenated with no slash between them. For example,
        // "/img/a.png" gives the prefix followed by "/img/a.png", while an absolute URI with a
        // scheme is returned unchanged.
        String ret = relPath;
        Uri uritize = Uri.parse(relPath);
        if (!uritize.isAbsolute()) {
            ret = URI_PREFIX + relPath;
        }
        return ret;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        String doc = P2PApplication.context().getCurrentDocument().getResourcePath();


        // A null result means the path escaped the resource directory or could not be
        // canonicalised.
        File file = resolveInside(doc, uri.getPath());
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }

        // The mode argument is ignored, and the descriptor is always read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static File resolveInside(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            // Canonicalising collapses ".." segments and symlinks, so a path like "/../x" resolves
            // to the parent directory and then fails the prefix check below.
            File file = new File(base + path).getCanonicalFile();
            String filePath = file.getPath();
            // The separator is added before startsWith, so a sibling such as "/data/res2" does not
            // pass as inside "/data/res".
            if (filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        // There is nothing to initialise, because the document path is looked up on every openFile
        // call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
