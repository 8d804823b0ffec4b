package com.prilario.app.entity;

/**
 * A chat message, one row of table "chatMsg"; type is "send" or "receive". ChatMsgDao stores every
 * declared field under its own name through its getter, so the fields are exactly the
 * ChatMsgColumn names.
 */
public class ChatMsg {
    /**
     * The DAO stores by field name, so renaming a field renames its column.
     */
    private String chatMsgID;
    /**
     * The conversation's chatID; ChatMsgService pages messages by it.
     */
    private String chatID;
    private String message;
    private long time;
    /**
     * Held as plain text; other values are stored as they are.
     */
    private String type;

    public ChatMsg() {
    }

    public String getChatMsgID() {
        return chatMsgID;
    }

    public void setChatMsgID(String chatMsgID) {
        this.chatMsgID = chatMsgID;
    }

    public String getChatID() {
        return chatID;
    }

    public void setChatID(String chatID) {
        this.chatID = chatID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
