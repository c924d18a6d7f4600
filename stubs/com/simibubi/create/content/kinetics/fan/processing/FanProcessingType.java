/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.fan.processing.FanProcessingType:
 * only the members the mod calls. What a fan's air does to what it passes, such as smoking or washing;
 * the mod knows each only by its id in CreateBuiltInRegistries.FAN_PROCESSING_TYPE.
 */
package com.simibubi.create.content.kinetics.fan.processing;

public interface FanProcessingType {
}
