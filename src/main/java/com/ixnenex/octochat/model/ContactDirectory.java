package com.ixnenex.octochat.model;

/**
 * The contact directory is the ChatContactManager; ContactDirectory.getInstance() returns its
 * single instance.
 */
public class ContactDirectory extends ChatContactManager {
}
