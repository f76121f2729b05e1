/*
 * Gson adapter that reads a JSON number and turns it into a NotificationType through
 * Constant.NotificationType.fromKey; what an unknown key yields depends on fromKey.
 */
package com.minodex.Utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.minodex.Constant;

import java.lang.reflect.Type;

public class NotificationTypeEnumDeserializer implements JsonDeserializer<Constant.NotificationType> {

    @Override
    public Constant.NotificationType deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        int key = json.getAsInt();
        return Constant.NotificationType.fromKey(key);
    }
}
