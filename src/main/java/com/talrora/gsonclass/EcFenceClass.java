package com.talrora.gsonclass;

/**
 * One electronic fence; latlng is the server's raw "lng,lat,..." point list.
 */
public class EcFenceClass {
	private String id;
	private String name;
	/**
	 * Stored unparsed; splitting it into points is left to the code that uses it.
	 */
	private String latlng;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLatlng() {
		return latlng;
	}

	public void setLatlng(String latlng) {
		this.latlng = latlng;
	}

}
