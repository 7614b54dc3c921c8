package com.obroria.jelly.model;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * JSON-RPC 2.0 request envelope: {"jsonrpc":"2.0","method":...,"params":{...},"id":n}. The params
 * are serialized with their runtime class, so any model can be sent. Each request gets the next
 * id of a process-wide counter.
 */
public class JsonRPCModel extends BaseModel {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final String jsonrpc = "2.0";
    private String method;
    private BaseModel params;
    private final Integer id = NEXT_ID.getAndIncrement();

    public JsonRPCModel(String method, BaseModel params) {
        this.method = method;
        this.params = params;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public String getMethod() {
        return method;
    }

    public BaseModel getParams() {
        return params;
    }

    public void setParams(BaseModel params) {
        this.params = params;
    }

    public Integer getId() {
        return id;
    }
}
