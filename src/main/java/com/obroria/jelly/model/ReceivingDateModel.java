package com.obroria.jelly.model;

/**
 * Params of updateReceivingDate. The only caller (a push message received in the background)
 * passes the receiver's profile id first and the sender's second, so the server can mark the
 * sender's messages to that receiver as received.
 */
public class ReceivingDateModel extends BaseModel {
    private Integer receiverId;
    private Integer senderId;

    public ReceivingDateModel(Integer receiverId, Integer senderId) {
        this.receiverId = receiverId;
        this.senderId = senderId;
    }

    public Integer getReceiverId() {
        return receiverId;
    }

    public Integer getSenderId() {
        return senderId;
    }
}
