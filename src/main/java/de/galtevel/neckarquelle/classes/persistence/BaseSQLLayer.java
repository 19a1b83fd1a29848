package de.galtevel.neckarquelle.classes.persistence;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The schema comes entirely from the prebuilt asset file, since onCreate and onUpgrade do nothing.
 */
public class BaseSQLLayer extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "db.sqlite";
	private static final String DB_ASSET = "db.sqlite";

	protected final Context context;

	public BaseSQLLayer(Context applicationContext) {
		super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = applicationContext;
	}

	/**
	 * Copies the bundled database from the assets if no usable database exists yet.
	 */
	public void ensureDatabase() {

		// A file counts as usable only if it exists and opens read-write.
		boolean dbExist = checkDatabaseExist();

		if (!dbExist) {

			// Opening through the helper creates the database file and its folder before the copy
			// overwrites it. The helper is closed first, so later calls open the copied file.
			this.getWritableDatabase();
			this.close();
			copyDataBase();
		}
	}

	/**
	 * Copies the database asset over the application's database file. A failed copy removes the
	 * file, so the next start copies again, and throws.
	 */
	private void copyDataBase() {
		InputStream in = null;
		OutputStream os = null;
		try {

			// Open the local db as the input stream
			in = context.getAssets().open(DB_ASSET);

			// Open the empty db as the output stream
			os = new FileOutputStream(
					context.getDatabasePath(DATABASE_NAME));

			// Transfer bytes from input file to output file
			byte[] buffer = new byte[1024];
			int length;
			// The copy stops when read returns -1 at end of stream, or 0.
			while ((length = in.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}

			os.flush();
		} catch (IOException e) {
			Log.e("BaseSQLLayer.copyData", "copyDataBase transfer byte stream error.", e);
			context.deleteDatabase(DATABASE_NAME);
			throw new SQLException("copyDataBase failed", e);
		} finally {
			/**
			 * Close the streams
			 */
			try {
				if (os != null)
					os.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				Log.e("BaseSQLLayer.copyData", "close streams error.", e);
			}
		}

	}

	/**
	 * Method check weather copy exist or not to avoid execute copy db every
	 * time app loads
	 * 
	 * @return true if exist else false
	 */
	private boolean checkDatabaseExist() {
		SQLiteDatabase database = null;

		try {
			File databaseFile = context.getDatabasePath(DATABASE_NAME);
			if (!databaseFile.exists()) {
				return false;
			}
			database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			// A file that cannot be opened counts as absent and is replaced from the asset.
			return false;
		}
		if (database != null) {
			database.close();
		}
		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
	}
}
