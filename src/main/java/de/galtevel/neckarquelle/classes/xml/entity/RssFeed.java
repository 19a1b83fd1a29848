/*
 * Represents one RSS entry shown as a dialog item. Equality and hash use only link and title, the
 * item id is that hash, and both label methods return the title. doEvent marks the entry as seen,
 * and feeds sort newest first by date.
 */
package de.galtevel.neckarquelle.classes.xml.entity;

import java.util.Date;

/**
 * This class represents a single rss feed
 * 
 */
public class RssFeed implements Comparable<RssFeed>, DialogItem {

	public String link;
	public String title;
	public String summary;
	public Date date;
	private boolean isSeen = false;
	private static final int ORDER_DESCENDING = -1;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		RssFeed rssFeed = (RssFeed) o;

		// Nulls are handled on both sides. summary, date and isSeen are ignored, so two entries
		// with the same link and title are equal even if only one of them has been seen.
		if (link != null ? !link.equals(rssFeed.link) : rssFeed.link != null)
			return false;
		return !(title != null ? !title.equals(rssFeed.title) : rssFeed.title != null);

	}

	@Override
	public int hashCode() {
		int result = link != null ? link.hashCode() : 0;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "RssFeed{" +
				"link='" + link + '\'' +
				", title='" + title + '\'' +
				", summary='" + summary + '\'' +
				", isSeen=" + isSeen +
				'}';
	}

	/**
	 * Needed for sorting descending
	 * 
	 */
	@Override
	public int compareTo(RssFeed otherRssfeed) {
		// Multiplying by -1 reverses Date's natural order, so later dates come first. Both feeds
		// need a non-null date.
		return date.compareTo(otherRssfeed.date) * ORDER_DESCENDING;
	}

	@Override
	public long getItemID() {
		// The int hash is widened to long, so two feeds whose link/title hashes collide share an
		// id.
		return hashCode();
	}

	@Override
	public String getLabelID() {
		return title;
	}

	@Override
	public String getLabelText() {
		return title;
	}
	
	@Override
	public String getLabelDescription() {
		return summary;
	}	
	
	
	@Override
	public void doEvent() {
		isSeen=true;
	}

	public boolean isSeen() {
		return isSeen;
	}
}
