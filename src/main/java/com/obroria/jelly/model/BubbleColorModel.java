package com.obroria.jelly.model;

/**
 * A chat bubble colour from configs/bubbleColorsList in the Firebase database. Its JSON text is
 * also what a profile keeps in bubbleColor, read back with Jackson. The list is ordered by id and
 * only available colours are offered.
 */
public class BubbleColorModel extends BaseModel {
    private Integer id;
    private String backgroundColor;
    private Boolean available;

    public BubbleColorModel() {
    }

    public BubbleColorModel(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }
}
