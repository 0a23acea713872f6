/*
 * Mutable pair: the key is fixed at construction and setValue replaces the value in place. There
 * is no equals or hashCode, so instances compare by identity.
 */
package priv.tb.magi.util;

/**
 * A key with a value that can be replaced.
 */
public class KeyValue<K, V> {
    private final K key;
    private V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
