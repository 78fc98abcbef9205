/*
 * Serializable bean for an account's id, name and total and online counts, kept as strings; getNum
 * joins the counts as online/total in full-width brackets, e.g. online 3 and total 10 give （3/10）,
 * and a null count prints as null.
 */
package com.talrora.gsonclass;

import java.io.Serializable;

public class AccountClass implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String name;
	private String allnum;
	private String onlinenum;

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

	public void setOnlinenum(String onlinenum) {
		this.onlinenum = onlinenum;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public String getNum(){
		return "（" + onlinenum + "/" + allnum + "）";
	}


}
