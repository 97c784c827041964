package com.ixnenex.ui.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a message API reply: an error flag and the message record it carries.
 */
public class ApiResponse {

	@SerializedName("error")
	private boolean error;

	@SerializedName("data")
	private ApiMessageData data;

	public boolean isError() {
		return error;
	}

	public ApiMessageData getData() {
		return data;
	}
}
