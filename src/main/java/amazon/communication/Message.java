package amazon.communication;

import java.nio.ByteBuffer;

/**
 * A message sent to or received from an endpoint: its payload bytes.
 */
public interface Message {
    /**
     * @return the payload; a read-only view, positioned at its start
     */
    ByteBuffer getPayload();
}
