package it.fenletec.gea5.common;

/**
 * Single-method callback carrying one value; Void listeners are called with null.
 *
 * @param <T> type of the value passed back
 */
public interface PrimitiveListener<T> {
    void listen(T item);
}
