/*
 * Stand-in for the host's net.minecraft.commands.arguments.ResourceArgument: a registry entry named by its id.
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ResourceArgument<T> implements ArgumentType<Holder.Reference<T>> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final CommandBuildContext context;

    private ResourceArgument(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        this.context = context;
        this.registryKey = registryKey;
    }

    public static <T> ResourceArgument<T> resource(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceArgument<>(context, registryKey);
    }

    @SuppressWarnings("unchecked")
    public static <T> Holder.Reference<T> getResource(CommandContext<CommandSourceStack> context, String name,
                                                      ResourceKey<Registry<T>> registryKey) throws CommandSyntaxException {
        Holder.Reference<T> holder = context.getArgument(name, Holder.Reference.class);
        if (!holder.key().isFor(registryKey))
            throw new CommandSyntaxException("Element " + holder.key().location() + " is not of type " + registryKey.location(), null, 0);
        return holder;
    }

    @Override public Holder.Reference<T> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads only letters, digits and _ - . +, so an id such as minecraft:stone stops at the
        // colon and is looked up as minecraft:minecraft, unlike the host, which reads the whole
        // namespaced id.
        String id = reader.readUnquotedString();
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid ID", reader.getString(), start);
        }
        return context.registries().registryOrThrow(registryKey).getHolder(ResourceKey.create(registryKey, location))
                .orElseThrow(() -> new CommandSyntaxException("Can't find element '" + location + "' for '" + registryKey.location() + "'", reader.getString(), start));
    }
}
