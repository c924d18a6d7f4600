/*
 * Describes how one creature material responds to damage: a toughness table indexed by damage
 * kind, plus multipliers, flags and styles. Instances are never edited in place once built. copy
 * makes an independent duplicate, and with layers a JSON object over that duplicate, so a base
 * material stays unchanged while variants are derived from it. Read-side helpers such as effect
 * and limbBar turn the stored values into numbers for a hit. Any new field must be added to copy,
 * with and isFlesh together, or derived materials will silently drop it.
 */
package dev.tomer.visceral.combat.material;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * How a creature's materials take dismemberment.
 *
 * <p>A fresh instance holds the default flesh values. A material counts as flesh when every one of its tables and
 * multipliers equals those defaults (see {@link #isFlesh()}).</p>
 */
public final class CreatureMaterial {

	/**
	 * The look of the wounds this material shows.
	 */
	public enum WoundStyle {
		FLESH, DENT, CRACK, SPLINTER, SQUISH
	}

	/**
	 * The crippling rule for this material: {@link #SHOCK} is the flesh default, {@link #LEGS_ONLY} and
	 * {@link #NONE} narrow it.
	 */
	public enum Crippling {
		SHOCK, LEGS_ONLY, NONE
	}

	public String id;

	/** Per damage kind toughness, indexed by {@link DamageKind#ordinal()}. {@code 1} is flesh. */
	final float[] toughness = {1f, 1f, 1f, 1f, 1f, 1f, 1f};

	public float carve = 1f;
	public float severEase = 1f;
	public float shatterEase = 1f;
	public boolean bluntSevers;
	public boolean bleeds = true;
	public boolean organs = true;
	public boolean feelsPain = true;
	public boolean stances = true;
	public Crippling crippling = Crippling.SHOCK;

	public float headScale = 1f;
	public float torsoScale = 1f;
	public float limbScale = 1f;
	public float limbBreakShare = 0.45f;
	public float limbBreakMin = 6f;
	public boolean blastBreaksLimbs;
	public float headBreakShare;
	public float knockdownResistance = 1f;
	public WoundStyle woundStyle = WoundStyle.FLESH;
	@Nullable
	public String gore;
	/** Whether parts of this creature can be severed at all. */
	public boolean severable = true;

	/**
	 * Package-private, so materials are made here or by copying an existing one.
	 */
	CreatureMaterial(String id) {
		this.id = id;
	}

	public float toughness(DamageKind kind) {
		return toughness[kind.ordinal()];
	}

	/** True when every tunable still holds its default flesh value. */
	public boolean isFlesh() {
		// Any toughness other than exactly 1 disqualifies the material, since comparisons are
		// exact float equality.
		for (float t : toughness) {
			if (t != 1f) {
				return false;
			}
		}
		return carve == 1f && severEase == 1f && shatterEase == 1f && !bluntSevers && bleeds && organs && feelsPain && stances
				&& crippling == Crippling.SHOCK && headScale == 1f && torsoScale == 1f && limbScale == 1f && limbBreakShare == 0.45f
				&& limbBreakMin == 6f && !blastBreaksLimbs && headBreakShare == 0f && knockdownResistance == 1f
				&& woundStyle == WoundStyle.FLESH && severable;
	}

	/** Inverse toughness for a damage kind, with toughness floored at 0.05. */
	public float effect(DamageKind kind) {
		// Example: toughness 2 gives 0.5, while toughness 0.01 is raised to 0.05 and gives 20, so
		// the result never exceeds 20.
		return 1f / Math.max(0.05f, toughness(kind));
	}

	/** The limb break bar: a share of the body's max health, never below {@link #limbBreakMin}. */
	public float limbBar(float maxHealth) {
		// Example: maxHealth 20 with share 0.45 gives 9, above the minimum of 6; maxHealth 10
		// gives 4.5, so 6 is returned.
		return Math.max(limbBreakMin, maxHealth * limbBreakShare);
	}

	/** Deep copy under a new id. */
	CreatureMaterial copy(String newId) {
		CreatureMaterial m = new CreatureMaterial(newId);
		// The toughness array is final and owned per instance, so its values are copied rather
		// than the reference shared; otherwise editing a variant would change its base.
		System.arraycopy(toughness, 0, m.toughness, 0, toughness.length);
		m.carve = carve;
		m.severEase = severEase;
		m.shatterEase = shatterEase;
		m.bluntSevers = bluntSevers;
		m.bleeds = bleeds;
		m.organs = organs;
		m.feelsPain = feelsPain;
		m.stances = stances;
		m.crippling = crippling;
		m.headScale = headScale;
		m.torsoScale = torsoScale;
		m.limbScale = limbScale;
		m.limbBreakShare = limbBreakShare;
		m.limbBreakMin = limbBreakMin;
		m.blastBreaksLimbs = blastBreaksLimbs;
		m.headBreakShare = headBreakShare;
		m.knockdownResistance = knockdownResistance;
		m.woundStyle = woundStyle;
		m.gore = gore;
		m.severable = severable;
		return m;
	}

	/** Builder shortcut: sets toughness in {@code DamageKind} ordinal order, kinds past the given values keep their current value. */
	CreatureMaterial tough(float... values) {
		// Example: tough(2f, 3f) sets CUT to 2 and CHOP to 3 and leaves the rest; values beyond
		// the seventh are ignored.
		for (int i = 0; i < values.length && i < toughness.length; i++) {
			toughness[i] = values[i];
		}
		return this;
	}

	/** Copy with the given JSON layered over: keys present are changed, absent keys keep their value. */
	CreatureMaterial with(String newId, JsonObject json) {
		// Work on a copy so the receiver keeps its values whatever the JSON holds.
		CreatureMaterial m = copy(newId);
		if (json.has("toughness")) {
			JsonElement t = json.get("toughness");
			// A single number applies to every kind; an object sets only the kinds whose key()
			// appears, for example "cut" or "blast". Either way each value is raised to at least
			// 0.05.
			if (t.isJsonPrimitive()) {
				Arrays.fill(m.toughness, positive(t.getAsFloat()));
			} else if (t.isJsonObject()) {
				for (DamageKind k : DamageKind.values()) {
					if (t.getAsJsonObject().has(k.key())) {
						m.toughness[k.ordinal()] = positive(t.getAsJsonObject().get(k.key()).getAsFloat());
					}
				}
			}
		}
		m.carve = floatOr(json, "carve", m.carve);
		m.severEase = floatOr(json, "sever_ease", m.severEase);
		m.shatterEase = floatOr(json, "shatter_ease", m.shatterEase);
		m.bluntSevers = boolOr(json, "blunt_severs", m.bluntSevers);
		m.bleeds = boolOr(json, "bleeds", m.bleeds);
		m.organs = boolOr(json, "organs", m.organs);
		m.feelsPain = boolOr(json, "feels_pain", m.feelsPain);
		m.stances = boolOr(json, "stances", m.stances);
		if (json.has("crippling")) {
			// The string is upper-cased before the enum lookup, so "legs_only" matches LEGS_ONLY;
			// a name matching no constant makes valueOf throw.
			m.crippling = Crippling.valueOf(json.get("crippling").getAsString().toUpperCase(Locale.ROOT));
		}
		if (json.has("region_scale")) {
			// The key must hold an object; its absent sub-keys keep their current scales.
			JsonObject r = json.getAsJsonObject("region_scale");
			m.headScale = floatOr(r, "head", m.headScale);
			m.torsoScale = floatOr(r, "torso", m.torsoScale);
			m.limbScale = floatOr(r, "limb", m.limbScale);
		}
		m.limbBreakShare = floatOr(json, "limb_break_share", m.limbBreakShare);
		m.limbBreakMin = floatOr(json, "limb_break_min", m.limbBreakMin);
		m.blastBreaksLimbs = boolOr(json, "blast_breaks_limbs", m.blastBreaksLimbs);
		m.headBreakShare = floatOr(json, "head_break_share", m.headBreakShare);
		m.knockdownResistance = floatOr(json, "knockdown_resistance", m.knockdownResistance);
		if (json.has("wound_style")) {
			m.woundStyle = WoundStyle.valueOf(json.get("wound_style").getAsString().toUpperCase(Locale.ROOT));
		}
		if (json.has("gore")) {
			// An explicit JSON null clears gore, unlike an absent key, which keeps the copied
			// value.
			m.gore = json.get("gore").isJsonNull() ? null : json.get("gore").getAsString();
		}
		m.severable = boolOr(json, "severable", m.severable);
		return m;
	}

	/** Clamps a toughness value to at least 0.05. */
	private static float positive(float v) {
		return Math.max(0.05f, v);
	}

	private static float floatOr(JsonObject o, String key, float fallback) {
		// Present values are clamped to 0 or more, so a negative entry becomes 0 rather than
		// flipping a multiplier's sign.
		return o.has(key) ? Math.max(0f, o.get(key).getAsFloat()) : fallback;
	}

	private static boolean boolOr(JsonObject o, String key, boolean fallback) {
		return o.has(key) ? o.get(key).getAsBoolean() : fallback;
	}

	@Override
	public String toString() {
		return "CreatureMaterial[" + id + "]";
	}

}
