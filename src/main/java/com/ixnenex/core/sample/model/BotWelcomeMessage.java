package com.ixnenex.core.sample.model;

/**
 * Welcome text a bot shows when its chat opens.
 */
public class BotWelcomeMessage extends TextMessage {
}
