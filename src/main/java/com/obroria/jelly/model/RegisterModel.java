package com.obroria.jelly.model;

/**
 * Default params of a JSON-RPC request; it has no fields, so it goes out as {}. The register call
 * identifies the install by its headers, and calls without a payload of their own send it too.
 */
public class RegisterModel extends BaseModel {
}
