package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The error object of a JSON-RPC answer (code and message; a "data" member is skipped). API also
 * builds one itself, code 503 with an empty message, when no server error could be read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorModel {
    private int code;
    private String message;

    public ErrorModel() {
    }

    public ErrorModel(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
