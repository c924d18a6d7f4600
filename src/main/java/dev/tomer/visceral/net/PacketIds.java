/*
 * Records which packet id each channel message uses and rejects any claim that is outside the byte
 * range, reserved for another mod or already used. Each message claims its id once during
 * registration, and taken() then lists the claims in id order.
 */
package dev.tomer.visceral.net;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The registry of this channel's packet ids, so that two packets sharing an id fail loudly at
 * registration instead of reading each other's data.
 */
public final class PacketIds {

    /** Ids reserved for the Visceral Humans mod. */
    public static boolean humans(int id) {
        // Every id from 120 up is reserved, so the ids left for this channel are 0-23, 28-39 and
        // 43-119.
        return (id >= 24 && id <= 27) || (id >= 40 && id <= 42) || id >= 120;
    }

    private final Map<Integer, String> taken = new TreeMap<>();

    /**
     * Claim a slot. Throws if the id is outside 0-255, reserved, or already taken.
     */
    public void claim(int id, String name) {
        if (id < 0 || id > 0xFF) {
            throw new IllegalStateException("Visceral packet " + name + " has id " + id
                + ": the channel's ids are 0-255");
        }
        if (humans(id)) {
            throw new IllegalStateException("Visceral packet " + name + " has id " + id
                + ", which belongs to the Visceral Humans mod");
        }
        // putIfAbsent keeps the first name, so a failed claim leaves the map unchanged.
        String before = taken.putIfAbsent(id, name);
        if (before != null) {
            throw new IllegalStateException("Visceral packets " + before + " and " + name
                + " both have id " + id + ": the second would replace the first, and the first's"
                + " packets would be read as the second's");
        }
    }

    public Map<Integer, String> taken() {
        return Collections.unmodifiableMap(taken);
    }
}
