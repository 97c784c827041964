/*
 * Gson-mapped holder for one message record. Each field takes its value from the snake_case JSON
 * key named in its @SerializedName, and plain getters and setters read and write it with no
 * checks.
 */
package com.ixnenex.ui.models;

import com.google.gson.annotations.SerializedName;

public class ApiMessageData {
	
	/**
	 * All seven fields are Strings, so ids and times keep their raw text. A key absent from the
	 * input leaves its field null, so callers of the getters must handle null.
	 */
	@SerializedName("chat_type")
	private String chatType;
	
	@SerializedName("message_content")
	private String messageContent;
	
	@SerializedName("message_from")
	private String messageFrom;
	
	@SerializedName("message_id")
	private String messageId;
	
	@SerializedName("message_time")
	private String messageTime;
	
	@SerializedName("message_to")
	private String messageTo;
	
	/**
	 * Field names can change freely; the annotation string is what must match the JSON key.
	 */
	@SerializedName("sent_from")
	private String sentFrom;

	public String getChatType() {
		return chatType;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public String getMessageFrom() {
		return messageFrom;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getMessageTime() {
		return messageTime;
	}

	public String getMessageTo() {
		return messageTo;
	}

	public String getSentFrom() {
		return sentFrom;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public void setMessageFrom(String messageFrom) {
		this.messageFrom = messageFrom;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setMessageTime(String messageTime) {
		this.messageTime = messageTime;
	}

	public void setMessageTo(String messageTo) {
		this.messageTo = messageTo;
	}

	public void setSentFrom(String sentFrom) {
		this.sentFrom = sentFrom;
	}
}
