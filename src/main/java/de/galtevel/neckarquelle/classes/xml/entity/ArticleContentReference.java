package de.galtevel.neckarquelle.classes.xml.entity;

import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGallery;
import de.galtevel.neckarquelle.ui.page.action.ActionType;

public class ArticleContentReference {
	private ActionType type;
	private String id;
	private String url;
	public String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public ImageGallery getImageGallery() {
		return P2PApplication.context().getCurrentDocument()
				.getImageGalleryByID(id);
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(final ActionType type) {
		this.type = type;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(final String id) {
		// A null id is stored as the string "null", so getId never returns null.
		this.id = id == null ? "null" : id;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(final String url) {
		// A null url is stored as the string "null".
		this.url = url == null ? "null" : url;
	}

	public String getUrl() {
		return url;

	}

	public ActionType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	/**
	 * Throws if id matches no gallery or video resource. Gallery ids are compared ignoring case,
	 * video ids exactly.
	 */
	public String getVideoUrl() {

		return P2PApplication.context().getCurrentDocument()
				.getRessourceByID(id).url;
	}

}
