package de.galtevel.neckarquelle.classes.xml.entity;

import android.content.Context;

import de.galtevel.neckarquelle.R;

/**
 * Fixed dialog item whose two labels are read from string resources in the constructor; it reports
 * item id 0 and label id "-1", and doEvent does nothing.
 */
public class EmptyRssEntry implements DialogItem {
	private final long itemID = 0;

	private final String labelText;
	private final String labelDescription;

	public EmptyRssEntry(final Context context) {

		labelText = context.getString(R.string.feed_empty);
		labelDescription = context.getString(R.string.feed_empty_sub);
	}

	@Override
	public String getLabelText() {
		return labelText;
	}

	@Override
	public String getLabelDescription() {
		return labelDescription;
	}

	@Override
	public void doEvent() {
	}

	@Override
	public long getItemID() {

		return itemID;

	}

	@Override
	public String getLabelID() {

		return "-1";
	}

}
