package amazon.communication.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Turns request objects into message bytes and response bytes into objects.
 */
public interface ObjectMapper {
    /**
     * @return the serialized object, positioned at its start
     */
    ByteBuffer serialize(Object object);

    <O> O deserialize(InputStream in, Class<O> type) throws IOException;
}
