/*
 * Stores content text with a version string and orders instances by that version parsed as a
 * float.
 */
package de.galtevel.neckarquelle.classes.xml.entity;

public class Impressum implements Comparable<Impressum> {

	private String version;
	private String content;

	@Override
	public int compareTo(final Impressum newImpressum) {

		// "1.10" parses to 1.1 and sorts before "1.9"; "1" and "1.0" compare equal, so
		// isSameVersion is true for them. A null or non-numeric version throws.
		final Float ownVersion = Float.valueOf(Float.parseFloat(this.getVersion()));
		final Float newVersion = Float.valueOf(Float.parseFloat(newImpressum
				.getVersion()));

		return ownVersion.compareTo(newVersion);
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	public boolean isSameVersion(final Impressum newImpressum) {

		return this.compareTo(newImpressum) == 0;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(final String content) {
		this.content = content;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(final String version) {
		this.version = version;
	}

}
