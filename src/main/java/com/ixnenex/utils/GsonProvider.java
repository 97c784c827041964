package com.ixnenex.utils;

import com.google.gson.Gson;

/**
 * The lenient Gson that message bodies are read and written with.
 */
public class GsonProvider {

	public static Gson getGson() {
		return MessageFactory.createGson();
	}

	public static Gson createGson() {
		return MessageFactory.createGson();
	}
}
