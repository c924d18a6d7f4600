/*
 * Stand-in for the host's net.minecraft.network.chat.Component: a piece of text shown to a player, only the members the mod calls. Serializer writes the text, key, arguments and colour as JSON.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();
    List<Component> getSiblings();
    Style getStyle();

    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) out.append(c.getString());
        return out.toString();
    }
    default MutableComponent plainCopy() { return new MutableComponent(getContents()); }
    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s);
        return c;
    }

    static MutableComponent literal(String text) { return new MutableComponent(new ComponentContents.Literal(text)); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, args)); }
    /**
     * This stub builds a translatable text from the key name, unlike Minecraft, whose keybind text
     * shows the key currently bound.
     */
    static MutableComponent keybind(String name) { return translatable(name); }

    class Serializer {
        public static String toJson(Component c, HolderLookup.Provider registries) { return tree(c).toString(); }
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) { return json == null ? null : read(JsonParser.parseString(json)); }

        private static JsonElement tree(Object o) {
            if (!(o instanceof Component c)) return new com.google.gson.JsonPrimitive(String.valueOf(o));
            JsonObject j = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                j.addProperty("translate", t.getKey());
                if (t.getArgs().length > 0) { JsonArray with = new JsonArray(); for (Object a : t.getArgs()) with.add(tree(a)); j.add("with", with); }
            } else j.addProperty("text", c.getContents().text());
            // Colour is written as an integer here; Minecraft writes a name or a #RRGGBB string
            // and keeps the other style fields, which this stub drops.
            if (c.getStyle().color() != null) j.addProperty("color", c.getStyle().color());
            if (!c.getSiblings().isEmpty()) { JsonArray extra = new JsonArray(); for (Component s : c.getSiblings()) extra.add(tree(s)); j.add("extra", extra); }
            return j;
        }

        private static MutableComponent read(JsonElement e) {
            if (!e.isJsonObject()) return literal(e.getAsString());
            JsonObject j = e.getAsJsonObject();
            MutableComponent c;
            if (j.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (j.has("with")) for (JsonElement a : j.getAsJsonArray("with")) args.add(a.isJsonObject() ? read(a) : a.getAsString());
                c = translatable(j.get("translate").getAsString(), args.toArray());
            } else c = literal(j.has("text") ? j.get("text").getAsString() : "");
            if (j.has("color")) c.withColor(j.get("color").getAsInt());
            if (j.has("extra")) for (JsonElement s : j.getAsJsonArray("extra")) c.append(read(s));
            return c;
        }
    }
}
