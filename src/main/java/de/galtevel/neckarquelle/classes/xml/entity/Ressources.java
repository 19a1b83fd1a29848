/*
 * Groups the image galleries, videos and CSS items that the document parser collects from a
 * Ressources element.
 */
package de.galtevel.neckarquelle.classes.xml.entity;

import java.util.ArrayList;
import java.util.List;

public class Ressources {
	
	
	public List<BaseItem> imageGallery = new ArrayList<>();
	public List<BaseItem> videos = new ArrayList<>();
	public List<BaseItem> css = new ArrayList<>();

}
