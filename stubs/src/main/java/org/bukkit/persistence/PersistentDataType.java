// Stand-in for the Paper server API: the types of values persistent data holds. Arrays are
// copied in and out, as a server stores them.
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<Double> DOUBLE = new PersistentDataType<>(Double.class);
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<int[]> INTEGER_ARRAY = new PersistentDataType<>(int[].class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }

    boolean holds(Object value) {
        return type.isInstance(value);
    }

    T copy(Object value) {
        return type.cast(value instanceof int[] array ? array.clone() : value);
    }
}
