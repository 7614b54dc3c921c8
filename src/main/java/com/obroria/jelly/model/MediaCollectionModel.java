package com.obroria.jelly.model;

/**
 * The collection a media item belongs to, as nested in MediaModel. No caller reads any of its
 * members, so it declares none; the server leaves it out, or sends it as {}.
 */
public class MediaCollectionModel extends BaseModel {
}
