package com.obroria.jelly.model;

/**
 * The interests chosen in one catalog group: groupId matches a catalog entry's group_id, and value
 * is the sum (bit mask) of the chosen entries' ids. getGroupId returns an int so callers can
 * compare it with == against an Integer.
 */
public class Interest {
    private int groupId;
    private int value;

    public Interest() {
    }

    public Interest(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
