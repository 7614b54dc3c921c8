package com.obroria.jelly.model;

/**
 * Params of the chat media calls: the file extension for an upload URL, or the stored key for a
 * download URL. The unset one is left out of the JSON.
 */
class MediaFileModel extends BaseModel {
    private String extension;
    private String key;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
