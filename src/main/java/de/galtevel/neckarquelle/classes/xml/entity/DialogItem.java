/*
 * A labelled item with numeric and string ids and an event to fire.
 */
package de.galtevel.neckarquelle.classes.xml.entity;

public interface DialogItem {

	String getLabelText();

	String getLabelDescription();

	void doEvent();

	long getItemID();

	String getLabelID();



}
