/*
 * Gives subclasses Jackson conversion into a property map or a JSON string, omitting null
 * properties; each call builds a new ObjectMapper.
 */
package com.obroria.jelly.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseModel {
    @JsonIgnore
    protected final String TAG = getClass().getSimpleName();

    public Map<String, Object> toJSON() {
        return new ObjectMapper().convertValue(this, new TypeReference<Map<String, Object>>() {
        });
    }

    public String toJSONString() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error converting object to json string");
        }
        // Callers get null, not an exception, when serialization fails.
        return null;
    }
}
