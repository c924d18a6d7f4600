/*
 * Chooses how a body ends, and whether the server makes every body turn to dust. `decide` lets
 * dust win when it is allowed and chosen, and after that bones win over sinking.
 * `everyoneDustsHere` feeds the common config and the server-enforced fade style into
 * `everyoneDusts`.
 */
package dev.tomer.visceral.remains;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.sync.ServerSettings;

/**
 * Decides how a body ends: sinking away, turning to dust, or leaving bones.
 */
public final class BodyEnd {

    public enum End {SINK, DUST, BONES}

    private BodyEnd() {}

    public static End decide(boolean canDust, VisceralConfig.FadeStyle style, boolean turnsToBone) {
        // For example, canDust=false, any style, turnsToBone=true gives BONES, and canDust=true
        // with style DUST gives DUST even for a bony body.
        if (canDust && style == VisceralConfig.FadeStyle.DUST) return End.DUST;
        // turning to bone outranks sinking
        return turnsToBone ? End.BONES : End.SINK;
    }

    public static boolean everyoneDusts(boolean dustAtDeath, boolean forceClientSettings,
                                        VisceralConfig.FadeStyle forcedStyle) {
        // Dust applies to everyone either when dust at death is on, or when client settings are
        // forced and the forced style is DUST.
        return dustAtDeath || (forceClientSettings && forcedStyle == VisceralConfig.FadeStyle.DUST);
    }

    public static boolean everyoneDustsHere() {
        var c = VisceralConfig.COMMON;
        return everyoneDusts(
            VisceralConfig.setting(c.dustAtDeath),
            VisceralConfig.setting(c.forceClientSettings),
            ServerSettings.inForce(c.lookFadeStyle));
    }
}
