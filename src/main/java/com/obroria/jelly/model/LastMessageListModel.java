/*
 * Holds a list of last-message models under result; the field stays null until set.
 */
package com.obroria.jelly.model;

import java.util.ArrayList;

public class LastMessageListModel {

    ArrayList<LastMessageModel> result;

    public ArrayList<LastMessageModel> getResult() {
        return result;
    }

    public void setResult(ArrayList<LastMessageModel> result) {
        this.result = result;
    }
}
