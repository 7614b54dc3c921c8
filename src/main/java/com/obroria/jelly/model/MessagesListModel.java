/*
 * Pairs a string key with a MessageModel; both fields are null until their setters are called.
 */
package com.obroria.jelly.model;

public class MessagesListModel
{
    private  String key;
    private MessageModel msg;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public MessageModel getMsg() {
        return msg;
    }

    public void setMsg(MessageModel msg) {
        this.msg = msg;
    }
}
