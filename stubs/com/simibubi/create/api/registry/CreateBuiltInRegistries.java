/*
 * Stand-in for the host's com.simibubi.create.api.registry.CreateBuiltInRegistries: only the members the mod calls.
 */
package com.simibubi.create.api.registry;

public class CreateBuiltInRegistries {
}
