package com.ixnenex.model;

/*
* This class is for the table structure for Settings
* */
public class Settings {
	/**
	 * Public key and value pair with no accessors. Both may be null.
	 */
	public String mKey;
	public String mValue;
}
