/*
 * Decides a weapon's type, blunt head and weight from layered evidence without touching the game:
 * votes() turns a Facts record, an optional config vote, an optional table entry and the item's
 * own vote into an ordered list of Votes, and combine() reduces that list to a Reading. The type
 * is settled first from the most confident typed vote; the head is then taken only from votes that
 * fit a blunt type, and the weight only from votes whose type is absent or equal to the result.
 * parseHead and vote turn weaponHeads config entries into CONFIG votes that outrank everything
 * else. List order matters because the first vote wins a confidence tie.
 */
package dev.tomer.visceral.adapt;

import dev.tomer.visceral.hit.BluntMath;
import dev.tomer.visceral.hit.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Figure out <em>what</em> a weapon is from several sources of evidence, each voting
 * with its own confidence.
 *
 * <h3>The layers, strongest first</h3>
 * <ol>
 *   <li>The pack's own head table ({@code weaponHeads} in the config).</li>
 *   <li>The item's {@code visceral:weapons/*} tags.</li>
 *   <li>Visceral's table of known weapons.</li>
 *   <li>Epic Fight's data: whether it strikes with the item as blunt, and its impact.</li>
 *   <li>Its model's shape, or its sprite's silhouette.</li>
 *   <li>Its name, class, tags and numbers.</li>
 * </ol>
 *
 * <p>The most confident vote decides the type; the most confident fitting votes decide
 * the head and the weight.
 *
 * <p>Pure: takes {@link Facts} instead of touching a loader or an item, so the precedence
 * and the combination can be tested without a game running.
 */
public final class WeaponReading {
    /** The pack asked for this physical behaviour. No runtime source may contradict it. */
    public static final float CONFIG_SURE = 1.0f;
    /** The pack's filed answer (a weapon tag). Direct authored data, not guesswork. */
    public static final float TAG_SURE = 0.97f;
    /** The shipped table: maintained, but allowed to be beaten by a pack's filing. */
    public static final float TABLE_SURE = 0.90f;
    /** The combat mod strikes with this item as blunt — above the model's guess. */
    public static final float EF_BLUNT_SURE = 0.86f;
    /** The weight the combat mod's impact suggests. */
    public static final float EF_IMPACT_SURE = 0.70f;
    /** A model with a blunt head. */
    public static final float LOOK_HEAD_SURE = 0.62f;
    /** A model with a spiked head. */
    public static final float LOOK_SPIKES_SURE = 0.62f;
    /** A model-only blade or shaft: far below explicit truth. */
    public static final float LOOK_EDGE_SURE = 0.50f;
    /** A flat inventory icon is painterly, so it cannot outvote the item's own identity. */
    public static final float SPRITE_SURE = 0.45f;
    /**
     * Name-based head votes carry no type, so they compete only with other head votes, and at 0.80
     * they beat the model's spiked-head vote of 0.62 but lose to the table at 0.90.
     */
    public static final float WORD_HEAD_SURE = 0.80f;
    public static final float NUMBERS_SURE = 0.40f;

    /** The tag folder whose entries say what a weapon is. */
    public static final String TAG_ROOT = "visceral:weapons/";

    /** What produced a vote, in precedence order — the explanation every reading ships. */
    public enum Layer {
        /**
         * Declaration order is load-bearing: strong() compares ordinals, so CONFIG through COMBAT
         * must stay first.
         */
        CONFIG("the config"),
        TAG("an item tag"),
        TABLE("Visceral's table of known weapons"),
        COMBAT("its combat mod's data"),
        LOOK("its model"),
        ITEM("its class, name, tags and numbers");

        public final String label;

        Layer(String label) { this.label = label; }
    }

    /** One witness's testimony. {@code type} null means it has nothing to say about that. */
    public record Vote(Layer layer, @Nullable WeaponType type, @Nullable BluntMath.Head head,
                       /** A weight forced by this layer (NaN = none): outranks the numbers. */
                       double weight, float confidence, String why) {
        /**
         * The factories leave the other columns null or NaN, so the vote counts for exactly one of
         * type, head or weight in combine.
         */
        public static Vote type(Layer layer, WeaponType type, float confidence, String why) {
            return new Vote(layer, type, null, Double.NaN, confidence, why);
        }

        public static Vote head(Layer layer, BluntMath.Head head, float confidence, String why) {
            return new Vote(layer, null, head, Double.NaN, confidence, why);
        }

        public static Vote weight(Layer layer, double weight, float confidence, String why) {
            return new Vote(layer, null, null, weight, confidence, why);
        }
    }

    /** The verdict on a weapon: its type, head, weight, and the votes behind them. */
    public record Reading(WeaponType type,
                          @Nullable BluntMath.Head head, double weight, float confidence,
                          Vote typeVote, @Nullable Vote headVote, @Nullable Vote weightVote,
                          List<Vote> votes) {
        /** Whether the type was decided by the config, a tag, the table or the combat mod. */
        public boolean strong() {
            // True for ordinals 0 to 3 (CONFIG, TAG, TABLE, COMBAT); a type from the model, the
            // name or the fallback is not strong.
            return typeVote.layer().ordinal() <= Layer.COMBAT.ordinal();
        }

        /** What we read, how sure, and from where. */
        public List<String> explain() {
            List<String> out = new ArrayList<>();
            // The confidence is shown as a whole percentage, so 0.97 prints as "97% sure".
            out.add(String.format(Locale.ROOT, "%s (%.0f%% sure): %s [%s]",
                typeWord(type), 100 * confidence, typeVote.why(), typeVote.layer().label));
            if (type == WeaponType.BLUNT) {
                // A missing head prints as round, matching the ROUND default combine gives a blunt
                // weapon.
                out.add("head: " + (head == null ? "round" : head.name().toLowerCase(Locale.ROOT))
                    + (headVote == null ? " (nothing says its shape)"
                    : ": " + headVote.why() + " [" + headVote.layer().label + "]"));
                out.add(String.format(Locale.ROOT, "weight: %.2f%s", weight,
                    weightVote == null ? " (its damage and speed)"
                        : ": " + weightVote.why() + " [" + weightVote.layer().label + "]"));
            }
            return out;
        }
    }

    private WeaponReading() {}

    /** What a verdict means in a sentence — the one description of a {@link WeaponType}. */
    public static String typeWord(WeaponType t) {
        // An exhaustive switch with no default, so a new WeaponType constant will not compile
        // until it gets a sentence here.
        return switch (t) {
            case BLUNT -> "blunt";
            case BLADE -> "an edge (cuts)";
            case CHOP -> "a chopping edge";
            case PIERCE -> "a point (stabs)";
            case NONE -> "nothing";
        };
    }

    /** Everything about one weapon worth knowing, gathered where it can be asked. */
    public record Facts(String id, List<String> classes, List<String> tags,
                        @Nullable String category,
                        double damage, double speed,
                        /** The combat mod's own word (null = declined/unknown). */
                        @Nullable Boolean efBlunt, String efHit,
                        /** The combat mod's impact; NaN = no combat-mod data. */
                        double efImpact,
                        @Nullable ModelShape.Shape look) {}

    /** Collect every vote the evidence supports, strongest layers first. */
    public static List<Vote> votes(Facts f, @Nullable Vote config, @Nullable WeaponTable.Entry table, Vote item) {
        // Votes are appended strongest layer first; combine keeps the first of equally confident
        // votes, so this order breaks ties.
        List<Vote> v = new ArrayList<>();
        if (config != null) v.add(config);

        tagVotes(f.tags(), v); // the item's tags — authored data, its opinion is near-certain

        // A table entry votes on type, head and weight at once at 0.90, and the why text falls
        // back to "listed" when the entry gives none.
        if (table != null)
            v.add(new Vote(Layer.TABLE, table.type(), table.head(), table.weight(), TABLE_SURE,
                table.why().isEmpty() ? "listed" : table.why()));

        // Only an explicit true adds a vote; false or null say nothing about the type here.
        if (f.efBlunt() != null && f.efBlunt())
            v.add(Vote.type(Layer.COMBAT, WeaponType.BLUNT, EF_BLUNT_SURE,
                "Epic Fight strikes with it as blunt (" + f.efHit() + ")"));

        // Example: if the impact suggests 1.1 and the damage and speed give 1.4, the vote is 1.4;
        // the vote carries no type, so it fits any verdict.
        double impact = BluntMath.impactWeight(f.efImpact());
        if (Double.isFinite(impact)) {
            // Impact can raise the weight the numbers give, never lower it.
            double numbers = numbersWeight(f);
            v.add(Vote.weight(Layer.COMBAT, Math.max(impact, numbers), EF_IMPACT_SURE,
                String.format(Locale.ROOT, "Epic Fight's impact %.1f", f.efImpact())));
        }

        // The model's look only counts for items that hit hard enough, or that Epic Fight has a word on.
        if (f.damage() >= 3 || f.efBlunt() != null) lookVotes(f.look(), v);

        // Words are the softest testimony about the head.
        BluntMath.Head word = BluntMath.headWord(f.id(), f.classes(), f.tags(), f.category());
        // A name-based head has no type, so combine uses it only when some other vote settles the
        // type as blunt.
        if (word != null)
            v.add(Vote.head(Layer.ITEM, word, WORD_HEAD_SURE, "named like a " + word.name().toLowerCase(Locale.ROOT) + " head"));

        // The item's own vote goes last, so it loses every confidence tie to the layers above.
        v.add(item);
        return v;
    }

    /**
     * The {@code visceral:weapons/*} tags, read: each names a type, a blunt head, or a weight.
     */
    static void tagVotes(List<String> tags, List<Vote> v) {
        // Tags are lowercased before matching, unknown names under the folder are ignored, and
        // every matching tag adds its own vote.
        for (String t : tags) {
            String tag = t.toLowerCase(Locale.ROOT);
            if (!tag.startsWith(TAG_ROOT)) continue;
            String what = tag.substring(TAG_ROOT.length());
            String why = "tagged #" + tag;
            switch (what) {
                case "blunt" -> v.add(Vote.type(Layer.TAG, WeaponType.BLUNT, TAG_SURE, why));
                // The head tags also vote BLUNT as a type, so one tag both settles the type and
                // names the head.
                case "blunt_round" -> v.add(new Vote(Layer.TAG, WeaponType.BLUNT, BluntMath.Head.ROUND, Double.NaN, TAG_SURE, why));
                case "blunt_spiked" -> v.add(new Vote(Layer.TAG, WeaponType.BLUNT, BluntMath.Head.SPIKED, Double.NaN, TAG_SURE, why));
                case "blunt_flanged" -> v.add(new Vote(Layer.TAG, WeaponType.BLUNT, BluntMath.Head.FLANGED, Double.NaN, TAG_SURE, why));
                case "blunt_club" -> v.add(new Vote(Layer.TAG, WeaponType.BLUNT, BluntMath.Head.CLUB, Double.NaN, TAG_SURE, why));
                case "blunt_hammer" -> v.add(new Vote(Layer.TAG, WeaponType.BLUNT, BluntMath.Head.HAMMER, Double.NaN, TAG_SURE, why));
                case "edged" -> v.add(Vote.type(Layer.TAG, WeaponType.BLADE, TAG_SURE, why));
                case "chopping" -> v.add(Vote.type(Layer.TAG, WeaponType.CHOP, TAG_SURE, why));
                case "pointed" -> v.add(Vote.type(Layer.TAG, WeaponType.PIERCE, TAG_SURE, why));
                // Both fixed weights fall inside the 0.3 to 3.0 clamp that combine applies.
                case "heavy" -> v.add(Vote.weight(Layer.TAG, 2.2, TAG_SURE, why));
                case "light" -> v.add(Vote.weight(Layer.TAG, 0.6, TAG_SURE, why));
            }
        }
    }

    /** What a model-shape read may vote: a type, and for blunt shapes possibly a head.
     *  The head only counts once {@link #combine} has settled the type. */
    static void lookVotes(@Nullable ModelShape.Shape look, List<Vote> v) {
        if (look == null) return;
        // A flat sprite is weaker evidence than real geometry.
        float sure = look.sprite() ? SPRITE_SURE : LOOK_HEAD_SURE;
        switch (look.form()) {
            case SPIKED_HEAD ->
                v.add(new Vote(Layer.LOOK, WeaponType.BLUNT, BluntMath.Head.SPIKED,
                    Double.NaN, sure, look.why()));
            case HEAD ->
                v.add(Vote.type(Layer.LOOK, WeaponType.BLUNT, sure, look.why()));
            // With geometry this is min(0.62, 0.50) = 0.50, and with a sprite it stays 0.45.
            case CLUB, POLE -> // a bare shaft reads as a club, at no more than the edge's confidence
                v.add(new Vote(Layer.LOOK, WeaponType.BLUNT, BluntMath.Head.CLUB, Double.NaN,
                    Math.min(sure, LOOK_EDGE_SURE), look.why()));
            // A sprite edge votes at 0.40 and a geometric edge at 0.50, so either loses to the
            // head votes of the same source.
            case EDGE -> // a sprite's edge sits just below the sprite's own confidence
                v.add(Vote.type(Layer.LOOK, WeaponType.BLADE,
                    look.sprite() ? SPRITE_SURE - 0.05f : LOOK_EDGE_SURE, look.why()));
            default -> { } // no usable form: no vote
        }
    }

    /** The weight the item's damage and attack speed suggest. */
    public static double numbersWeight(Facts f) {
        // A speed of exactly 0 stays 0; otherwise 4 is added, so a speed of -2.4 becomes 1.6
        // before BluntMath.weight sees it.
        double speed = f.speed() != 0 ? 4 + f.speed() : 0;
        return BluntMath.weight(f.damage(), speed, f.id(), false);
    }

    /**
     * Combine the votes: the most confident decides the KIND, the most confident vote
     * OF THAT KIND decides the head, and a vote that looked away changes nothing.
     */
    public static Reading combine(List<Vote> votes, double numbers) {
        // Strict greater-than: the first of equally confident votes wins. Example: a blunt tag at
        // 0.97 beats a table BLADE at 0.90, so the type is BLUNT.
        Vote typeVote = null;
        for (Vote v : votes)
            if (v.type() != null && (typeVote == null || v.confidence() > typeVote.confidence()))
                typeVote = v;
        // This fallback is only reached when no vote has a type, which needs an item vote without
        // one.
        if (typeVote == null) // nothing at all spoke: read as blunt, with low confidence
            typeVote = Vote.type(Layer.ITEM, WeaponType.BLUNT, 0.30f, "nothing marks it as a weapon");
        // The head needs the type settled first: only a blunt type takes one, from a vote
        // that is blunt or has no type.
        WeaponType type = typeVote.type();
        Vote headVote = null;
        // Example: a model SPIKED vote (BLUNT, 0.62) loses to a name FLANGED vote (no type, 0.80),
        // so the head is flanged; a head vote typed as anything other than blunt never counts.
        if (type == WeaponType.BLUNT) for (Vote v : votes)
            if (v.head() != null && (v.type() == null || v.type() == WeaponType.BLUNT)
                && (headVote == null || v.confidence() > headVote.confidence())) headVote = v;
        // The weight comes from the most confident vote that has one and fits the type.
        Vote weightVote = null;
        // A weight vote typed differently from the verdict is skipped, while untyped weights such
        // as a heavy tag or combat impact fit any type.
        for (Vote v : votes) if (Double.isFinite(v.weight())
            && (v.type() == null || v.type() == type)
            && (weightVote == null || v.confidence() > weightVote.confidence())) weightVote = v;
        // A blunt weapon with no head vote is round.
        BluntMath.Head head = type != WeaponType.BLUNT ? null
            : (headVote != null ? headVote.head() : BluntMath.Head.ROUND);
        double weight = weightVote != null ? weightVote.weight() : numbers;
        // The weight is clamped to 0.3 through 3.0, and a non-finite value becomes 1.0 first; a
        // forced 4.5 ends up as 3.0.
        weight = Math.max(0.3, Math.min(3.0, Double.isFinite(weight) ? weight : 1.0));
        // The votes are copied into an immutable list, so later changes to the caller's list do
        // not reach the Reading.
        return new Reading(type, head, weight, typeVote.confidence(), typeVote, headVote, weightVote, List.copyOf(votes));
    }

    /** Collect the votes and combine them. */
    public static Reading read(Facts f, @Nullable Vote config, @Nullable WeaponTable.Entry table, Vote item) {
        return combine(votes(f, config, table, item), numbersWeight(f));
    }

    /**
     * One parsed weaponHeads entry: an optional head and/or weight for the items its key
     * addresses (id / {@code #tag} / {@code category:x}). A null head or NaN weight means
     * the entry does not speak to that column.
     */
    public record HeadSetting(String key, @Nullable BluntMath.Head head, double weight) {}

    /** Parse one entry of the {@code weaponHeads} setting — {@code key=head} or
     *  {@code key=head:weight}; null if it is malformed. */
    @Nullable
    public static HeadSetting parseHead(String entry) {
        int eq = entry.indexOf('=');
        // No '=' at all, or '=' as the first character, rejects the entry.
        if (eq <= 0) return null;
        String key = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
        String value = entry.substring(eq + 1).trim().toLowerCase(Locale.ROOT); // case-forgiving like the other tables
        double weight = Double.NaN;
        int colon = value.indexOf(':');
        // Example: "mace=club:1.5" gives weight 1.5 and value "club"; "mace=club:abc" rejects the
        // whole entry.
        if (colon >= 0) {
            try { weight = Double.parseDouble(value.substring(colon + 1).trim()); }
            catch (NumberFormatException e) { return null; }
            value = value.substring(0, colon).trim();
        }
        // An empty value or "blunt" sets no head, so the entry only forces the blunt type and
        // perhaps a weight.
        BluntMath.Head head = value.isEmpty() || value.equals("blunt") ? null : WeaponTable.head(value);
        // An unknown head name rejects the entry instead of silently falling back to no head.
        if (head == null && !value.isEmpty() && !value.equals("blunt")) return null;
        // A key that is empty after trimming, such as " =club", is rejected.
        if (key.isEmpty()) return null;
        // Bare path -> minecraft namespace.
        if (!key.startsWith("#") && !key.startsWith("category:") && !key.contains(":")) key = "minecraft:" + key;
        // Example: "mace=:5" is valid, giving no head and weight 5 clamped to 3.0.
        return new HeadSetting(key, head, Double.isFinite(weight) ? Math.max(0.3, Math.min(3.0, weight)) : Double.NaN);
    }

    /** The pack's override as a vote: blunt, outranking every other layer. */
    public static Vote vote(HeadSetting s) {
        // Every config vote is BLUNT at confidence 1.0, so a matching entry always decides the
        // type and, when set, the head and weight.
        return new Vote(Layer.CONFIG, WeaponType.BLUNT, s.head(), s.weight(), CONFIG_SURE,
            "weaponHeads: " + s.key());
    }

}
