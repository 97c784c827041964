package com.ixnenex.utils;

/**
 * Another name for the stored preferences, which hold the own jid and the sync flags.
 */
public class BlockManager {

    public static final AppPreferences instance = AppPreferences.instance;
}
