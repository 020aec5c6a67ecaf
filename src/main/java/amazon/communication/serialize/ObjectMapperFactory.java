/*
 * Maps a ContentType to an ObjectMapper, with JSON backed by a private Jackson wrapper. Callers
 * get a mapper once, then use it to turn request objects into ByteBuffers and response streams
 * into typed objects.
 */
package amazon.communication.serialize;

import com.fasterxml.jackson.databind.DeserializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Makes the {@link ObjectMapper} of a content type.
 */
public final class ObjectMapperFactory {

    /**
     * The content types messages can have; {@link #toString()} gives the MIME type.
     */
    public enum ContentType {
        /**
         * toString returns this string, so concatenating the constant yields "application/json"
         * rather than the name JSON.
         */
        JSON("application/json");

        private final String mMimeType;

        ContentType(final String mimeType) {
            mMimeType = mimeType;
        }

        @Override
        public String toString() {
            return mMimeType;
        }
    }

    private ObjectMapperFactory() {
    }

    public static ObjectMapper newObjectMapper(final ContentType contentType) {
        switch (contentType) {
            case JSON:
                return new JsonObjectMapper();
            default:
                // Reached only if a constant gets no case here; a null contentType throws
                // NullPointerException at the switch instead.
                throw new IllegalArgumentException("No object mapper for " + contentType);
        }
    }

    /**
     * Maps objects to JSON and back with Jackson; unknown properties are ignored when reading.
     */
    private static final class JsonObjectMapper implements ObjectMapper {
        private final com.fasterxml.jackson.databind.ObjectMapper mMapper = new com.fasterxml.jackson.databind.ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        @Override
        public ByteBuffer serialize(final Object object) {
            try {
                return ByteBuffer.wrap(mMapper.writeValueAsBytes(object));
            } catch (final IOException e) {
                // serialize declares no checked exception, so Jackson's IOException is rewrapped
                // unchecked, naming the class and keeping the original as cause.
                throw new IllegalArgumentException("Cannot serialize " + object.getClass().getName(), e);
            }
        }

        @Override
        public <O> O deserialize(final InputStream in, final Class<O> type) throws IOException {
            return mMapper.readValue(in, type);
        }
    }
}
