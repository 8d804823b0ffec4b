/*
 * Carries one conversation between ChatService, ChatDao and the screens that list chats.
 * ChatService.chatList fills every field from a cursor row, and ChatService.insert may replace
 * newMsgCount with the merged unread total before storing it.
 */
package com.prilario.app.entity;

/**
 * A chat conversation, one row of table "chat". ChatDao stores every declared field under its own
 * name through its getter, so the fields are exactly the ChatColumn names.
 */
public class ChatEntity {
    private String chatID;
    private String userID;
    private String userName;
    private String userAvatar;
    /**
     * In ChatService.insert this first holds the number of newly arrived messages. For a chatID
     * already stored, it then holds the stored count plus that number.
     */
    private int newMsgCount;
    private long lastUpdate;
    private String lastMsg;

    public ChatEntity() {
    }

    public String getChatID() {
        return chatID;
    }

    public void setChatID(String chatID) {
        this.chatID = chatID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public int getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }
}
