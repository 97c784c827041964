package com.ixnenex.core.sample.model;

/**
 * Notification message with free text and a type string.
 */
public class ANotificationMessage extends ContactChangeNumberMessage {
    private String mText;
    private String mNotificationType;

    /**
     * This method returns notification's mText
     * @return String
     */
    public String getText() {
        return this.mText;
    }

    /**
     * This method sets notification's mText
     * @param text String
     */
    public void setText(String text) {
        this.mText = text;
    }

    /**
     * This method returns the notification's type
     * @return String
     */
    public String getNotificationType(){
        return this.mNotificationType;
    }

    /**
     * This method sets notifictaion's type
     * @param notificationType String
     */
    public void setNotificationType(String notificationType){
        this.mNotificationType = notificationType;
    }
}
