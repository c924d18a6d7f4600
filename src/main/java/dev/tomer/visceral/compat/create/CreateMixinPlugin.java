/*
 * Gates the Create-targeting mixins on whether Create is present, read once in onLoad. Without
 * Create, getMixins lists none and shouldApplyMixin refuses everything. With Create, getMixins
 * keeps only the names whose compiled class this class's loader can find.
 */
package dev.tomer.visceral.compat.create;

import dev.tomer.visceral.platform.EarlyMods;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Adds the mixins that target Create, and only when Create is present.
 */
public final class CreateMixinPlugin implements IMixinConfigPlugin {

	/** The mixins that target Create. Each is added by name, so a missing class is skipped, not fatal. */
	static final String[] MIXINS = {
		"PressingBehaviourMixin",
		"DeployerBlockEntityMixin",
		"AirCurrentMixin",
	};

	private boolean create;

	@Override
	public void onLoad(String mixinPackage) {
		create = EarlyMods.isPresent("create");
	}

	@Override public String getRefMapperConfig() { return null; }

	/** No Create, none of these apply. */
	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Gives the same answer for every target and mixin; per-mixin filtering happens in
		// getMixins.
		return create;
	}

	@Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

	@Override
	public List<String> getMixins() {
		List<String> out = new ArrayList<>();
		if (!create) return out;
		for (String m : MIXINS) {
			// Only the mixin classes that are actually in the jar.
			if (CreateMixinPlugin.class.getClassLoader().getResource("dev/tomer/visceral/mixin/create/" + m + ".class") != null) {
				// Names in MIXINS are simple class names, so the resource path is built from the
				// fixed create mixin folder plus the name and the class suffix.
				out.add(m);
			}
		}
		return out;
	}

	@Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
	@Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
