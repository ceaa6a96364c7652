// Stands in for the payment gateway SDK's JSON object (com.payment.gateway.sdk.core.json), built on Gson.
package com.payment.gateway.sdk.core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.payment.gateway.sdk.core.client.network.request.serialization.JsonConvertible;

public class JsonObject {
    private final com.google.gson.JsonObject json;

    public JsonObject() {
        json = new com.google.gson.JsonObject();
    }

    /** Throws when the text is not a JSON object. */
    public JsonObject(String text) {
        json = JsonParser.parseString(text).getAsJsonObject();
    }

    /** The object that the value's own toJson() writes. */
    public JsonObject(JsonConvertible value) {
        this(value.toJson());
    }

    /** The value under key as text, or fallback when the key is missing or null. */
    public String optString(String key, String fallback) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    public JsonObject put(String key, String value) {
        json.addProperty(key, value);
        return this;
    }

    public JsonObject put(String key, int value) {
        json.addProperty(key, value);
        return this;
    }

    public JsonObject put(String key, boolean value) {
        json.addProperty(key, value);
        return this;
    }

    /** Nests a value got from toJsonValue(). */
    public JsonObject put(String key, JsonElement value) {
        json.add(key, value);
        return this;
    }

    public JsonElement toJsonValue() {
        return json;
    }

    @Override public String toString() {
        return json.toString();
    }
}
