package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A JSON-RPC answer. Only result and error are read; the envelope's jsonrpc and id are skipped.
 * API treats a null result as an error, so a successful call must answer a non-null result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseModel {
    private Object result;
    private ErrorModel error;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public ErrorModel getError() {
        return error;
    }

    public void setError(ErrorModel error) {
        this.error = error;
    }
}
