/*
 * Stand-in for the host's net.minecraftforge.client.event.RenderNameTagEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/** Its result answers whether the name tag shows: DEFAULT leaves the game's own rule. */
public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private Component content;

    public RenderNameTagEvent(Entity entity, Component content) {
        this.entity = entity;
        this.content = content;
    }

    @Override
    public boolean hasResult() { return true; }

    public Entity getEntity() { return entity; }
    public Component getContent() { return content; }
    public void setContent(Component value) { content = value; }
}
