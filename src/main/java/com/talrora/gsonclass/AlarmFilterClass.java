package com.talrora.gsonclass;

/**
 * One row of the alarm filter popup: the alarm type code sent to the server and whether the row
 * is checked.
 */
public class AlarmFilterClass {
	/**
	 * id and type are separate fields; the type is what goes to the server.
	 */
	private int id;
	private String name;
	private int type;
	/**
	 * checked starts false, so a new row is unticked until setChecked(true).
	 */
	private boolean checked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
