/*
 * Stand-in for the host's net.minecraft.resources.ResourceLocation: a namespaced id, only the members the mod calls.
 */
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace, path;

    private ResourceLocation(String namespace, String path) {
        if (!valid(namespace, "_-.") || !valid(path, "_-./"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        this.namespace = namespace; this.path = path;
    }

    private static boolean valid(String s, String extra) {
        for (char c : s.toCharArray()) if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || extra.indexOf(c) >= 0)) return false;
        return true;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation(DEFAULT_NAMESPACE, path); }
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id) : new ResourceLocation(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1));
    }
    public static ResourceLocation tryParse(String id) {
        try { return parse(id); } catch (IllegalArgumentException e) { return null; }
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public ResourceLocation withPath(String path) { return new ResourceLocation(namespace, path); }
    public ResourceLocation withPath(java.util.function.UnaryOperator<String> f) { return withPath(f.apply(path)); }
    public ResourceLocation withPrefix(String prefix) { return withPath(prefix + path); }
    /**
     * Slashes in the path become dots here, while Minecraft's toLanguageKey keeps them.
     */
    public String toLanguageKey(String kind) { return kind + "." + namespace + "." + path.replace('/', '.'); }

    @Override public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
