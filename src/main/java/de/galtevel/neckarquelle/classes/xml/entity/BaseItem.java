/*
 * Holds an item with an id, a URL and a list of images, each image pairing a URL with text.
 */
package de.galtevel.neckarquelle.classes.xml.entity;

import java.util.ArrayList;
import java.util.List;

public class BaseItem {

	public class Image {
		public String url = "";
		public String text = "";
	}

	public String id = "-1";
	public String url = "";
	public List<Image> images = new ArrayList<Image>();

	@Override
	public String toString() {
		return "BaseItem{" + "id='" + id + '\'' + ", url='" + url + '\''
				+ ", images=" + images + '}';
	}

}
