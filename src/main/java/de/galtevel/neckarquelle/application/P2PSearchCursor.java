/*
 * Serves a fixed list of ten strings as a read-only Cursor whose only state is the row position.
 * The move methods change position, and getString reads the array entry at that position; isFirst,
 * isLast, isBeforeFirst and isAfterLast compare it to the array bounds. Most other getters return
 * a fixed value whatever the column or row. Close, observer registration and setExtras do nothing,
 * so the cursor never changes its data or notifies anyone.
 */
package de.galtevel.neckarquelle.application;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

/**
 * Entity für einen Cursor
 * 
 * 
 */
public class P2PSearchCursor implements Cursor {
	/**
	 * Row data; its length is the row count and sets the bounds that the move and position methods
	 * check.
	 */
	static final String[] values = { "Delegate", "Listener", "Observer",
			"Pattern", "Design", "Decorator", "Mediator", "Command", "Factory",
			"Builder" };
	/**
	 * Starts at -1, before the first row, so the first moveToNext lands on row 0.
	 */
	int position = -1;

	@Override
	public void close() {
	}

	@Override
	public void copyStringToBuffer(final int columnIndex,
			final CharArrayBuffer buffer) {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public byte[] getBlob(final int columnIndex) {
		return new byte[] { 0, 0, 0, 0 };
	}

	@Override
	public int getColumnCount() {
		// Reports two columns, although getString returns the same entry for either.
		return 2;
	}

	@Override
	public int getColumnIndex(final String columnName) {
		// Every name maps to index 0, so lookups by name never fail and never throw.
		return 0;
	}

	@Override
	public int getColumnIndexOrThrow(final String columnName)
			throws IllegalArgumentException {
		return 0;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return "ColumnName Value: " + columnIndex;
	}

	@Override
	public String[] getColumnNames() {
		return new String[] { "Column1", "Column2" };
	}

	@Override
	public int getCount() {

		// Ten rows, one per array entry.
		return P2PSearchCursor.values.length;
	}

	@Override
	public double getDouble(final int columnIndex) {

		return 4711d;
	}

	@Override
	public Bundle getExtras() {
		final Bundle extras = new Bundle();
		extras.putString("BundleKey", "BundleValue");

		return extras;
	}

	@Override
	public float getFloat(final int columnIndex) {
		return 4711f;
	}

	@Override
	public int getInt(final int columnIndex) {

		return 4711;
	}

	@Override
	public long getLong(final int columnIndex) {

		return 4711l;

	}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	public int getPosition() {

		return position;
	}

	@Override
	public short getShort(final int columnIndex) {

		return 4711;
	}

	/**
	 * Only valid after a move has put position in 0..9; at -1 or 10 the array read throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public String getString(final int columnIndex) {

		// The current position selects the entry; every column index gives it.
		return P2PSearchCursor.values[position];
	}

	@Override
	public int getType(final int columnIndex) {

		return Cursor.FIELD_TYPE_STRING;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public boolean isAfterLast() {

		// True once moveToNext steps past the last row, for example from 9 to 10.
		return position >= P2PSearchCursor.values.length;
	}

	@Override
	public boolean isBeforeFirst() {

		return position == -1;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean isFirst() {

		return position == 0;
	}

	@Override
	public boolean isLast() {
		return position == P2PSearchCursor.values.length - 1;
	}

	@Override
	public boolean isNull(final int columnIndex) {
		return false;
	}

	@Override
	public boolean move(final int offset) {

		// Position changes even when the result falls outside 0..9, so a failed move leaves the
		// cursor there; from -1, move(3) lands on row 2 and returns true.
		position += offset;
		return position >= 0 && position < P2PSearchCursor.values.length;
	}

	@Override
	public boolean moveToFirst() {
		// The array is never empty, so row 0 always exists and true matches the data.
		position = 0;
		return true;
	}

	@Override
	public boolean moveToLast() {
		position = P2PSearchCursor.values.length - 1;
		return true;
	}

	@Override
	public boolean moveToNext() {
		// Pre-increment: from -1 the first call reads row 0, the tenth call reaches row 9, and the
		// next call returns false at 10.
		return ++position < P2PSearchCursor.values.length;
	}

	@Override
	public boolean moveToPosition(final int position) {
		this.position = position;
		// The new position is stored first, and false is returned for any position of ten or more.
		return position < P2PSearchCursor.values.length;
	}

	@Override
	public boolean moveToPrevious() {
		// From row 0 this moves to -1 and returns false, leaving the cursor before the first row.
		return --position < P2PSearchCursor.values.length && position >= 0;
	}

	@Override
	public void registerContentObserver(final ContentObserver observer) {
	}

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
	}

	@Override
	public boolean requery() {

		return false;
	}

	@Override
	public Bundle respond(final Bundle extras) {
		// Ignores the request and returns a new bundle equal to getExtras.
		return this.getExtras();
	}

	@Override
	public void setExtras(final Bundle extras) {
	}

	@Override
	public void setNotificationUri(final ContentResolver cr, final Uri uri) {
	}

	@Override
	public void unregisterContentObserver(final ContentObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
	}

}
