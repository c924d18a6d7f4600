/*
 * Stand-in for the host's net.minecraft.client.tutorial.TutorialSteps: only the members the mod calls.
 */
package net.minecraft.client.tutorial;

public enum TutorialSteps { MOVEMENT, FIND_TREE, PUNCH_TREE, OPEN_INVENTORY, CRAFT_PLANKS, NONE }
