/*
 * Stand-in for the host's net.minecraft.util.GsonHelper: typed reads from JSON that name the missing or mistyped member, only the members the mod calls.
 */
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/**
 * These messages end with the element's own JSON text, where the game's name only its kind (an
 * array, an object and so on); a missing member also omits the expected type the game adds.
 */
public class GsonHelper {
    public static JsonObject convertToJsonObject(JsonElement e, String name) {
        if (e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + e);
    }
    private static JsonElement member(JsonObject json, String name) {
        if (!json.has(name)) throw new JsonSyntaxException("Missing " + name);
        return json.get(name);
    }
    public static JsonObject getAsJsonObject(JsonObject json, String name) { return convertToJsonObject(member(json, name), name); }
    public static JsonArray getAsJsonArray(JsonObject json, String name) {
        JsonElement e = member(json, name);
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + e);
    }
    public static String getAsString(JsonObject json, String name) {
        JsonElement e = member(json, name);
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + e);
    }
    public static double getAsDouble(JsonObject json, String name) {
        JsonElement e = member(json, name);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        throw new JsonSyntaxException("Expected " + name + " to be a Double, was " + e);
    }
}
