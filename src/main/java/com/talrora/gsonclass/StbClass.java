package com.talrora.gsonclass;

import java.io.Serializable;

/**
 * One device (stb) of a group; travels inside GroupingClass through an Intent, so it is
 * Serializable like the group.
 */
public class StbClass implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized devices readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private String name;
	private boolean onling;
	/**
	 * selected is serialized too, so a device's selection travels with the Intent.
	 */
	private boolean selected;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOnling() {
		return onling;
	}

	public void setOnling(boolean onling) {
		this.onling = onling;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
