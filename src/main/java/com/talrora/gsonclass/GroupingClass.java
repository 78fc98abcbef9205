/*
 * Serializable, cloneable bean for a group: id, name, total and online counts as strings, and a
 * list of StbClass items; getNum formats the counts as （online/total）, the same way as
 * AccountClass.
 */
package com.talrora.gsonclass;

import java.io.Serializable;
import java.util.List;

public class GroupingClass implements Serializable,Cloneable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String name;
	private String allnum;
	private String onlinenum;
	private List<StbClass> stbClasses;

	public List<StbClass> getStbClasses() {
		return stbClasses;
	}

	public void setStbClasses(List<StbClass> stbClasses) {
		this.stbClasses = stbClasses;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAllnum() {
		return allnum;
	}

	public void setAllnum(String allnum) {
		this.allnum = allnum;
	}

	public String getOnlinenum() {
		return onlinenum;
	}

	public String getNum(){
		return "（" + onlinenum + "/" + allnum + "）";
	}

	public void setOnlinenum(String onlinenum) {
		this.onlinenum = onlinenum;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the copy shares the same stbClasses list and
		// its items with the original.
		return super.clone();
	}
}
