/*
 * Stand-in for the host's com.simibubi.create.foundation.damageTypes.CreateDamageSources: only the members the mod calls.
 */
package com.simibubi.create.foundation.damageTypes;

public class CreateDamageSources {
}
