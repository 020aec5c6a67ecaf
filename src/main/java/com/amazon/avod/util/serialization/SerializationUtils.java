package com.amazon.avod.util.serialization;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Java serialization of objects to and from bytes.
 */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    /**
     * @return the object's serialized form
     * @throws SerializationException if the object (or one it refers to) can't be serialized
     */
    @Nonnull
    public static byte[] serialize(@Nullable final Serializable object) throws SerializationException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (final IOException e) {
            throw new SerializationException("Could not serialize " + (object == null ? null : object.getClass()), e);
        }
        return bytes.toByteArray();
    }

    /**
     * @return the object read from its serialized form
     * @throws SerializationException if the bytes are not a serialized object of a class at hand
     */
    @Nullable
    public static Object deserialize(@Nonnull final byte[] serialized) throws SerializationException {
        Preconditions.checkNotNull(serialized, "serialized");
        return deserialize(new ByteArrayInputStream(serialized));
    }

    /**
     * Reads one serialized object from the stream; the stream is closed afterwards.
     *
     * @return the object read
     * @throws SerializationException if the stream does not hold a serialized object of a class at hand
     */
    @Nullable
    public static Object deserialize(@Nonnull final InputStream serialized) throws SerializationException {
        Preconditions.checkNotNull(serialized, "serialized");
        try (ObjectInputStream in = new ObjectInputStream(serialized)) {
            return in.readObject();
        } catch (final IOException | ClassNotFoundException | RuntimeException e) {
            throw new SerializationException("Could not deserialize", e);
        }
    }
}
