package com.talrora.gsonclass;

/**
 * One row of the driving record; only the oil wear is known so far.
 */
public class DrivingRecordClass {
	/**
	 * Held as text; no unit or number format is applied here.
	 */
	private String oilwear;

	public String getOilwear() {
		return oilwear;
	}

	public void setOilwear(String oilwear) {
		this.oilwear = oilwear;
	}

}
