package com.talrora.gsonclass;

/**
 * One alarm row of the alarm lists; the id is the server's ALARM_ID, kept as text.
 */
public class AlarmClass {
	/**
	 * Every field, the id included, is held as text, so nothing is parsed here.
	 */
	private String id;
	private String name;
	private String address;
	private String alarmType;
	private String time;

	public String getId() {
		return id;
	}

	/**
	 * Spelled with a capital S, unlike the other setters; callers must use this name.
	 */
	public void SetId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
