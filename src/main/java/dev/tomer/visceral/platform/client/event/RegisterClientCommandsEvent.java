/*
 * Hands listeners the client's command dispatcher and build context; they register command trees
 * on the dispatcher from getDispatcher and pass getBuildContext to arguments that need it.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.brigadier.CommandDispatcher;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;

/** Hands listeners the client's own command dispatcher, for commands that run on the client alone. */
public class RegisterClientCommandsEvent extends Event {
	/**
	 * Held by reference, so a node registered through getDispatcher goes into the caller's
	 * dispatcher itself, not a copy.
	 */
	private final CommandDispatcher<CommandSourceStack> dispatcher;
	private final CommandBuildContext context;

	public RegisterClientCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
		this.dispatcher = dispatcher;
		this.context = context;
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return dispatcher;
	}

	public CommandBuildContext getBuildContext() {
		return context;
	}
}
