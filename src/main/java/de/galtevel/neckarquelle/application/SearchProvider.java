/*
 * Content provider that answers search queries with a P2PSearchCursor and serves files from the
 * current document's resource directory. constructUri builds content URIs under this provider's
 * authority. openFile maps such a URI's path onto the resource directory read from the application
 * context, and isInsideDirectory confines the result to that directory. Insert, update, delete and
 * getType throw, so the provider only reads.
 */
package de.galtevel.neckarquelle.application;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Search Content Provider für Searchable Dictionary
 * 
 * 
 */
public class SearchProvider extends ContentProvider {

	/** Prefix für die URI */
	private static final String URI_PREFIX = "content://de.galtevel.android.search";

	/**
	 * Erzeugt eine URI
	 * 
	 * @param _path
	 *            String
	 * @return Uri als String
	 */
	public static String constructUri(final String _path) {
		final Uri uri = Uri.parse(_path);
		if (!uri.isAbsolute()) {
			return SearchProvider.URI_PREFIX + _path;
		} else {
			return _path;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode)
			throws FileNotFoundException {
		// Depends on a current document having been set in P2PContext; the URI path is appended
		// directly to its resource path.
		final String resourcePath = P2PApplication.context()
				.getCurrentDocument().getResourcePath();
		final File fileName = new File(resourcePath + uri.getPath());
		// A path such as "/../x" would otherwise resolve outside the resource directory; it is
		// rejected with the one checked exception openFile declares.
		if (!isInsideDirectory(new File(resourcePath), fileName)) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(fileName,
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private static boolean isInsideDirectory(final File baseDir,
			final File file) throws FileNotFoundException {
		try {
			// Canonical paths resolve ".." segments and symbolic links before the comparison.
			String basePath = baseDir.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath)) {
				return true;
			}
			// Adding the separator stops a sibling such as "/res/doc2/a" from matching the base
			// "/res/doc".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		} catch (final IOException e) {
			// Converted so the caller sees only the exception type that openFile declares.
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public boolean onCreate() {
		Log.e("SearchProvider.onCreate", "create content provider search");
		return true;
	}

	@Override
	public int delete(final Uri uri, final String selection,
			final String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(final Uri uri) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {
		Log.e(
				"SearchProvider.query",
				String.format("URI %s AS: %s S: %s AS1: %s S1: %s", uri,
						Arrays.toString(projection), selection,
						Arrays.toString(selectionArgs), sortOrder));
		// URI and selection are only logged; each call returns a new cursor positioned before the
		// first row.
		return new P2PSearchCursor();
	}

	@Override
	public int update(final Uri uri, final ContentValues values,
			final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
}
