package uk.ac.mitedor.jsonfeed;

public interface MapFilterable {
	String getTitle();
	Class getType();
	
	/*
	 * Getters for filters
	 */
	String getFilterGroupName();
	/**
	 * True when the item should be listed under a filter group.
	 */
	boolean isAFilter();
	boolean isVisible();
	void setVisible(boolean isVisible);
	
	/*
	 * Map object setter and getter
	 */
	void setMapObject(Object mapObject);
	/**
	 * Holds whatever object was drawn for this item.
	 */
	Object getMapObject();
}
