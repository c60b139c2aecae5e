package com.activeandroid.serializer;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): converts a field type the database
 * cannot hold (getDeserializedType) into one it can (getSerializedType) and back. Serializers are
 * listed in the manifest meta-data AA_SERIALIZERS; java.util.Date is built in (epoch milliseconds).
 */
public abstract class TypeSerializer {

    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
