/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
}
