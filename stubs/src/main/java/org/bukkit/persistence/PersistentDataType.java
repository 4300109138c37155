// Stand-in for Bukkit's PersistentDataType, written from the plug-in's calls.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class);
    public static final PersistentDataType<Double, Double> DOUBLE = new PersistentDataType<>(Double.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> type;

    private PersistentDataType(Class<C> type) { this.type = type; }


    /** The stored value as this type; numbers read back from YAML come as any Number. */
    C read(Object v) {
        if (type.isInstance(v)) return type.cast(v);
        if (!(v instanceof Number n)) return null;
        Object r = type == Byte.class ? (Object) n.byteValue() : type == Integer.class ? (Object) n.intValue()
                : type == Long.class ? (Object) n.longValue() : type == Double.class ? (Object) n.doubleValue() : null;
        return type.cast(r);
    }
}
