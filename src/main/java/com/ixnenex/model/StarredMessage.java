/*
 * Message subclass used for starred items that adds its own selection flag. It is built either
 * from the full field list, passed straight to Message, or by copying an existing Message, and
 * updateFrom later overwrites the same copied fields in place.
 */
package com.ixnenex.model;

/*
* This class is the structure for StarredMessage
* */
public class StarredMessage extends Message {

	/**
	 * Backs the overridden isSelected and setSelected, so selection is stored here rather than in
	 * the Message fields.
	 */
	private boolean isSelected;

	/**
	 * Passes all 27 values to the matching Message constructor in the same order; isSelected
	 * starts false.
	 */
	public StarredMessage(String groupChatSender, String chatUser, String msgBody, String mid, String msgType, String chatType, Boolean isSender, String msgTime, String status, String duration, String fileSize, String fileType, String thumbImage, Integer isUploading, Integer isDownloaded, String fileUrl, String localPath, String caption, String fileName, String progressStatus, String dataTransferred, Boolean isCarbon, Boolean isFavourite, String replyTo, Boolean isDeleted, boolean isMarkDeleted, boolean isHeard) {
		super(groupChatSender, chatUser, msgBody, mid, msgType, chatType, isSender, msgTime, status, duration, fileSize, fileType, thumbImage, isUploading, isDownloaded, fileUrl, localPath, caption, fileName, progressStatus, dataTransferred, isCarbon, isFavourite, replyTo, isDeleted, isMarkDeleted, isHeard);
	}

	/**
	 * Selection is not copied, so a new copy starts unselected.
	 */
	public StarredMessage(Message message) {
		super();
		// Fields are copied one by one, so the copy holds the same String and boxed references as
		// the source; isForwarded is read through its getter rather than the field.
		this.groupChatSender = message.groupChatSender;
		this.chatUser = message.chatUser;
		this.msgBody = message.msgBody;
		this.mid = message.mid;
		this.msgType = message.msgType;
		this.chatType = message.chatType;
		this.isSender = message.isSender;
		this.msgTime = message.msgTime;
		this.status = message.status;
		this.duration = message.duration;
		this.fileSize = message.fileSize;
		this.fileType = message.fileType;
		this.fileUrl = message.fileUrl;
		this.isUploading = message.isUploading;
		this.isDownloaded = message.isDownloaded;
		this.localPath = message.localPath;
		this.thumbImage = message.thumbImage;
		this.caption = message.caption;
		this.fileName = message.fileName;
		this.progressStatus = message.progressStatus;
		this.dataTransferred = message.dataTransferred;
		this.isCarbon = message.isCarbon;
		this.isFavourite = message.isFavourite;
		this.replyTo = message.replyTo;
		this.isDeleted = message.isDeleted;
		this.isMarkDeleted = message.isMarkDeleted;
		this.isHeard = message.isHeard;
		this.isForwarded = message.isForwarded();
	}

	@Override
	public boolean isSelected() {
		return isSelected;
	}

	@Override
	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	/**
	 * Overwrites the same fields as the copy constructor but keeps isSelected, so a selected item
	 * stays selected after a refresh; returns this so the call can be chained.
	 */
	public StarredMessage updateFrom(Message message) {
		this.groupChatSender = message.groupChatSender;
		this.chatUser = message.chatUser;
		this.msgBody = message.msgBody;
		this.mid = message.mid;
		this.msgType = message.msgType;
		this.chatType = message.chatType;
		this.isSender = message.isSender;
		this.msgTime = message.msgTime;
		this.status = message.status;
		this.duration = message.duration;
		this.fileSize = message.fileSize;
		this.fileType = message.fileType;
		this.fileUrl = message.fileUrl;
		this.isUploading = message.isUploading;
		this.isDownloaded = message.isDownloaded;
		this.localPath = message.localPath;
		this.thumbImage = message.thumbImage;
		this.caption = message.caption;
		this.fileName = message.fileName;
		this.progressStatus = message.progressStatus;
		this.dataTransferred = message.dataTransferred;
		this.isCarbon = message.isCarbon;
		this.isFavourite = message.isFavourite;
		this.replyTo = message.replyTo;
		this.isDeleted = message.isDeleted;
		this.isMarkDeleted = message.isMarkDeleted;
		this.isHeard = message.isHeard;
		this.isForwarded = message.isForwarded();
		return this;
	}
}
