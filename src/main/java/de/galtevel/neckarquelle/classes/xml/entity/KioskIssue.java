/*
 * Holds one kiosk issue: product id, release date, release and purchase flags, preview URL, and
 * whether it is on the device or queued. equals and hashCode use only the product id, while
 * compareTo orders by release date, so sorting and set membership use different keys. Setting the
 * queue flag also adds the issue to, or removes it from, the DownloadQueue singleton. Date text
 * comes from two formatters shared by all issues.
 */
package de.galtevel.neckarquelle.classes.xml.entity;

import android.util.Log;

import de.galtevel.neckarquelle.application.DownloadQueue;
import de.galtevel.neckarquelle.ui.kiosk.IssueView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * KioskIssue, Data holding representation of a Ausgabe.
 * 
 * 
 */
public class KioskIssue implements Comparable<KioskIssue> {

	private volatile IssueView issueView;

	protected boolean isOnDevice = false;

	private boolean isInDownloadQueue = false;

	public boolean isOnDevice() {
		return isOnDevice;
	}

	public void setOnDevice(final boolean isOnDevice) {
		this.isOnDevice = isOnDevice;
	}

	/**
	 * Compare the release date of the actual KioskIssue with the KioskIssue
	 * parameter.
	 */
	@Override
	public int compareTo(final KioskIssue otherIssue) {
		// Both issues need a release date, for example from setReleaseDateWithString, or this
		// throws.
		return releaseDate.compareTo(otherIssue.releaseDate);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final KioskIssue other = (KioskIssue) obj;
		if (produktkennung == null) {
			if (other.produktkennung != null)
				return false;
		} else if (!produktkennung.equals(other.produktkennung))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		if (produktkennung != null)
			return produktkennung.hashCode();
		return 0;
	}

	protected Date releaseDate;
	protected String produktkennung;

	protected boolean released;
	protected String previewUrl;

	protected boolean purchased = false;
	protected boolean subscription = false;

	protected boolean eRASMoAbo = false;
	/**
	 * These static formatters use the default locale, so weekday and month names follow it, and
	 * every instance shares them.
	 */
	private static final SimpleDateFormat sdfDayOfWeek = new SimpleDateFormat(
			"EEEE");

	private static final SimpleDateFormat sdfDate = new SimpleDateFormat(
			"dd. MMMM yyyy");

	public Date getReleaseDate() {
		return releaseDate;
	}

	/**
	 * Set the releaseDate with the given string
	 */
	public void setReleaseDateWithString(final String dateString) {
		// Expects year-month-day separated by dashes. On a parse error the stack trace is printed
		// and releaseDate keeps its previous value; only a null value falls back to the current
		// time.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			releaseDate = format.parse(dateString);
		} catch (final ParseException e) {

			e.printStackTrace();
		}
		// just in case
		if (releaseDate == null)
			releaseDate = new Date();
	}

	/**
	 * @return the produktkennung
	 */
	public String getProduktkennung() {
		return produktkennung;
	}

	public String getSKU() {

		// Drops the last dot-separated part: "a.b.c.123" splits into four parts, and the loop
		// joins the first three as "a.b.c". An id without a dot gives an empty SKU, and a null id
		// throws.
		final String[] parts = getProduktkennung().split("\\.");
		final StringBuilder builder = new StringBuilder();

		for (int i = 0; i < parts.length - 1; i++) {
			builder.append(parts[i]);
			if (i < parts.length - 2)
				builder.append(".");
		}

		final String sku = builder.toString();

		Log.i("KioskIssue.getSKU", String.format("SKU: %s ", sku));

		return sku;
	}

	/**
	 * @param produktkennung
	 *            the produktkennung to set
	 */
	public void setProduktkennung(final String produktkennung) {
		this.produktkennung = produktkennung;
	}

	public boolean isReleased() {
		return released;
	}

	public void setReleased(final String string) {
		// Only "1", with case ignored, means released; any other string gives false, and null
		// throws.
		released = string.equalsIgnoreCase("1");

	}

	/**
	 * @return the previewUrl
	 */
	public String getPreviewUrl() {
		return previewUrl;
	}

	/**
	 * @param previewUrl
	 *            the previewUrl to set
	 */
	public void setPreviewUrl(final String previewUrl) {
		this.previewUrl = previewUrl;
	}

	@Override
	public String toString() {
		return (String.format("<id> %s </id> ", this.produktkennung));
	}

	public boolean isInDownloadQueue() {
		return isInDownloadQueue;
	}

	public void setIsInDownloadQueue(final boolean isInDownloadQueue) {

		// The flag is set first; then true adds this issue to DownloadQueue and false removes it,
		// on every call.
		this.isInDownloadQueue = isInDownloadQueue;

		if (isInDownloadQueue)
			DownloadQueue.getInstance().add(this);
		else
			DownloadQueue.getInstance().remove(this);

	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(final boolean purchased) {
		this.purchased = purchased;
	}

	public boolean isSubscription() {
		return subscription;
	}

	public void setSubscription(final boolean subscription) {
		this.subscription = subscription;
	}

	public boolean iseRASMoAbo() {
		return eRASMoAbo;
	}

	public void seteRASMoAbo(final boolean erasMoAbo) {
		eRASMoAbo = erasMoAbo;
	}

	public String getDateString() {
		// Both date getters need releaseDate to be set.
		return sdfDate.format(releaseDate);
	}

	public String getDayOfTheWeek() {
		return sdfDayOfWeek.format(releaseDate);
	}

}
