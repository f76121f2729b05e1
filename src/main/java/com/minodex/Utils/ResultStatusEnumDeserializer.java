/*
 * Gson adapter that reads a JSON number and maps it to a ResultStatus with
 * Constant.ResultStatus.fromKey; an unknown key gets whatever fromKey returns.
 */
package com.minodex.Utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.minodex.Constant;

import java.lang.reflect.Type;

public class ResultStatusEnumDeserializer implements JsonDeserializer<Constant.ResultStatus> {

    @Override
    public Constant.ResultStatus deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        int key = json.getAsInt();
        return Constant.ResultStatus.fromKey(key);
    }
}
