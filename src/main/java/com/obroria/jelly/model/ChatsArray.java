/*
 * Package-private wrapper fixing a list of last-message models at construction; there is no
 * setter.
 */
package com.obroria.jelly.model;

import java.util.List;

class ChatsArray extends BaseModel {
    private List<LastMessageModel> chats;

    public ChatsArray(List<LastMessageModel> chats) {
        this.chats = chats;
    }

    public List<LastMessageModel> getChats() {
        return chats;
    }
}
