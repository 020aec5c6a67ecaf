package com.amazon.avod.util.json;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a value of type {@code T} from an org.json object.
 *
 * @param <T> the type that is read
 */
public interface JsonObjectParser<T> {
    /**
     * @throws JSONException if the object lacks what the value needs
     */
    T parseJsonObject(@Nonnull JSONObject jsonObject) throws JSONException;
}
