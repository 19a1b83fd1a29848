/*
 * Stores article favorites in the user_favorites table of the database that BaseSQLLayer provides.
 * The constructor makes sure that database exists before any query runs. Each public method opens
 * the writable database through the helper and runs one insert, delete, update or query. It then
 * closes the helper before returning, so no connection stays open between calls. cursorToFavorites
 * maps each row to a FavoritesEntity by column position, so it depends on the order of allColumns.
 */
package de.galtevel.neckarquelle.classes.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import de.galtevel.neckarquelle.classes.persistence.BaseSQLLayer;
import de.galtevel.neckarquelle.classes.persistence.entity.FavoritesEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The database place where the articles favorites is saved
 */
public class FavoritesDataSource {

	// Database fields
	private static final String TABLE_FAVORITES = "user_favorites";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_ISSUE_UUID = "issue_uuid";
	private static final String COLUMN_ISSUE_DATE = "issue_date";
	private static final String COLUMN_ISSUE_NAME = "issue_name";
	private static final String COLUMN_ARTICLE_ID = "article_id";
	private static final String COLUMN_ARTICLE_TITLE = "article_title";
	private static final String COLUMN_THUMBNAIL = "thumbnail";
	private static final String COLUMN_NOTE = "note";
	private static final String COLUMN_ADD_DATE = "addDate";
	private static final String COLUMN_ARTICLE_HTML = "articleHtml";
	private static final String COLUMN_ARTICLE_PAGE_NR = "articlePageNr";
	
	/**
	 * cursorToFavorites reads by index in this order (0 id, 6 thumbnail blob, 10 page number), so
	 * a column added or moved here must move there too.
	 */
	private String[] allColumns = {COLUMN_ID, COLUMN_ISSUE_UUID, COLUMN_ISSUE_DATE, COLUMN_ISSUE_NAME,
			COLUMN_ARTICLE_ID, COLUMN_ARTICLE_TITLE, COLUMN_THUMBNAIL, COLUMN_NOTE,
			COLUMN_ADD_DATE, COLUMN_ARTICLE_HTML, COLUMN_ARTICLE_PAGE_NR};
	private BaseSQLLayer dbLayer;

	/**
	 * 
	 * Constructor
	 * 
	 */
	public FavoritesDataSource(Context context) {
		this.dbLayer = new BaseSQLLayer(context);
		// Runs before any method can call getWritableDatabase, so queries open the database copied
		// from the assets rather than a fresh empty file.
		this.dbLayer.ensureDatabase();
	}

	/**
	 * Create the new FavoritesEntity
	 * 
	 * @param FavoritesEntity favorites
	 * @return FavoritesEntity
	 */
	public FavoritesEntity createFavorites(FavoritesEntity favorites) {
		// No id is put; the row is read back below by the id that insert returns.
		ContentValues values = new ContentValues();
		values.put(COLUMN_ISSUE_UUID, favorites.getIssueUUID());
		values.put(COLUMN_ISSUE_DATE, favorites.getIssueReleaseDateAsString());
		values.put(COLUMN_ISSUE_NAME, favorites.getIssueName());
		values.put(COLUMN_ARTICLE_ID, favorites.getArticleID());
		values.put(COLUMN_ARTICLE_TITLE, favorites.getArticleTitle());
		values.put(COLUMN_THUMBNAIL, favorites.getThumbnail());
		values.put(COLUMN_NOTE, favorites.getArticleUsersNote());
		// The entity's own insert date is not written; the add date is the current time formatted
		// day.month.year hours:minutes in the default time zone.
		values.put(COLUMN_ADD_DATE, new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()));
		values.put(COLUMN_ARTICLE_HTML, favorites.getArticleHTML());
		values.put(COLUMN_ARTICLE_PAGE_NR, favorites.getArticlePageNr());
		long insertId = dbLayer.getWritableDatabase().insert(TABLE_FAVORITES, null,
				values);
		// Reading the row back means the returned entity carries the stored id and addDate, which
		// the input object lacks.
		Cursor cursor = dbLayer.getWritableDatabase().query(TABLE_FAVORITES,
				allColumns, COLUMN_ID + " = " + insertId, null, null, null,
				null);
		cursor.moveToFirst();
		FavoritesEntity newFavorites = cursorToFavorites(cursor);
		cursor.close();
		// Closing the helper after each operation means the next call reopens the database.
		this.dbLayer.close();
		return newFavorites;
	}

	/**
	 * Delete the given FavoritesEntity
	 * 
	 * @param FavoritesEntity favorites
	 */
	public void deleteFavorites(FavoritesEntity favorites) {
		// The id must come from an entity read from this table, as createFavorites and
		// getAllFavorites return; a new FavoritesEntity keeps the default id 0.
		long id = favorites.getId();
		Log.i("FavoritesDataSource.deleteFavorites", String.format("FavoritesID: %d", id));
		dbLayer.getWritableDatabase().delete(TABLE_FAVORITES, COLUMN_ID + " = " + id,
				null);
		this.dbLayer.close();
	}

	/**
	 * Update the given FavoritesEntity
	 * 
	 * @param FavoritesEntity favorites
	 */
	public void updateFavorites(FavoritesEntity favorites) {
		long id = favorites.getId();
		ContentValues values = new ContentValues();
		// Only the note column is written; other changes on the entity are not saved by this
		// method.
		values.put(COLUMN_NOTE, favorites.getArticleUsersNote());

		dbLayer.getWritableDatabase().update(TABLE_FAVORITES, values, COLUMN_ID + " = " + id,
				null);
		this.dbLayer.close();

	}
	
	/**
	 * Get all the Favorites 
	 * 
	 * @return List<FavoritesEntity>
	 */
	public List<FavoritesEntity> getAllFavorites() {
		List<FavoritesEntity> favorites = new ArrayList<FavoritesEntity>();
		Cursor cursor = null;
		try {

			cursor = dbLayer.getWritableDatabase().query(TABLE_FAVORITES,
					allColumns, null, null, null, null, null);
			// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				FavoritesEntity favorite = cursorToFavorites(cursor);
				favorites.add(favorite);
				cursor.moveToNext();
			}
		} catch (SQLException ex) {
			// handle Exception on broken resource DB files
		} finally {
			if (cursor != null)
				cursor.close();
			// The helper is closed on both the normal and the failing path.
			this.dbLayer.close();
		}
		return favorites;

	}

	/**
	 * Convert the DB data into FavoritesEntity
	 * 
	 * @param Cursor cursor
	 * @return FavoritesEntity
	 */
	private FavoritesEntity cursorToFavorites(Cursor cursor) {
		FavoritesEntity favorite = new FavoritesEntity();
		// The indexes 0 to 10 follow allColumns; the page number is read as an int and the
		// thumbnail as a raw blob.
		favorite.setId(cursor.getLong(0));
		favorite.setIssueUUID(cursor.getString(1));
		favorite.setIssueReleaseDate(cursor.getString(2));
		favorite.setIssueName(cursor.getString(3));
		favorite.setArticleID(cursor.getString(4));
		favorite.setArticleTitle(cursor.getString(5));
		favorite.setThumbnail(cursor.getBlob(6));
		favorite.setArticleUsersNote(cursor.getString(7));
		favorite.setInsertDate(cursor.getString(8));
		favorite.setArticleHTML(cursor.getString(9));
		favorite.setArticlePageNr(cursor.getInt(10));
		return favorite;
	}
}
