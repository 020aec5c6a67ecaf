// Stand-in for the device messaging library's com.amazon.communication.rmr.DeviceRmrProtocolHandler (no registry serves it).
package com.amazon.communication.rmr;

import amazon.communication.Message;

import com.dp.framework.HexStreamCodec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The device's framing: the text "RMR&lt;version&gt;:&lt;request id&gt;:" followed by the payload
 * as hexadecimal text.
 */
public class DeviceRmrProtocolHandler implements RmrProtocolHandler {
    private final RmrManagerBase mManager;
    private final HexStreamCodec mCodec;

    public DeviceRmrProtocolHandler(final RmrManagerBase manager, final HexStreamCodec codec) {
        mManager = manager;
        mCodec = codec;
    }

    private String prefix() {
        return "RMR" + mManager.getProtocolVersion() + ":";
    }

    @Override
    public Message encode(final long requestId, final Message message) {
        final byte[] header = (prefix() + requestId + ":").getBytes(StandardCharsets.US_ASCII);
        final ByteBuffer body = mCodec.encode(message.getPayload());
        final ByteBuffer framed = ByteBuffer.allocate(header.length + body.remaining());
        framed.put(header).put(body).flip();
        return RmrManagerBase.messageOf(framed);
    }

    @Override
    public long decodeRequestId(final Message framed) {
        final String text = headerOf(framed);
        if (text == null) {
            return -1;
        }
        try {
            return Long.parseLong(text.substring(prefix().length(), text.length() - 1));
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public Message decodePayload(final Message framed) {
        final String header = headerOf(framed);
        if (header == null) {
            throw new IllegalArgumentException("Not an RMR message");
        }
        final ByteBuffer payload = framed.getPayload();
        payload.position(payload.position() + header.length());
        return RmrManagerBase.messageOf(mCodec.decode(payload));
    }

    /** @return "RMR&lt;version&gt;:&lt;id&gt;:" at the start of the message, or null */
    private String headerOf(final Message framed) {
        final ByteBuffer payload = framed.getPayload();
        final StringBuilder header = new StringBuilder();
        int colons = 0;
        while (payload.hasRemaining() && colons < 2 && header.length() < 40) {
            final char c = (char) payload.get();
            header.append(c);
            if (c == ':') {
                colons++;
            }
        }
        return colons == 2 && header.toString().startsWith(prefix()) ? header.toString() : null;
    }
}
