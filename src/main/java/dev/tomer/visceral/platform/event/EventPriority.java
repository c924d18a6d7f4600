/*
 * Declaration order sets dispatch order: LocalListeners.post runs HIGHEST first and LOWEST last.
 */
package dev.tomer.visceral.platform.event;

/**
 * Priority for platform-agnostic event listener invocation.
 */
public enum EventPriority {
	HIGHEST,
	HIGH,
	NORMAL,
	LOW,
	LOWEST
}
