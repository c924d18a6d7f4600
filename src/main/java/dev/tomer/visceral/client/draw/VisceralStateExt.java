/*
 * Read by BodyDraw.of and written by BodyDraw.attach and newFrame on any render state object that
 * implements it.
 */
package dev.tomer.visceral.client.draw;

import javax.annotation.Nullable;

/**
 * A slot on a render state that carries the {@link DrawContext} of the entity
 * it was filled for.
 */
public interface VisceralStateExt {
    @Nullable
    DrawContext visceral$ctx();

    void visceral$setCtx(@Nullable DrawContext ctx);
}
