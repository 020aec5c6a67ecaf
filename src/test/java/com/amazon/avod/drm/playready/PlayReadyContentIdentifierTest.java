/*
 * Builds PlayReady header objects by hand and checks what PlayReadyContentIdentifier and
 * PlayReadyHeader read from them. It covers the key id as a GUID string and as base64, the
 * header's base64 round trip and its URI. It also checks the null results for input that is not a
 * usable header.
 */
package com.amazon.avod.drm.playready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The DRM asset id of PlayReady content is a base64 PlayReady header object; the content
 * identifier of a license request reads the key id from it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayReadyContentIdentifierTest {
    /**
     * Bytes 0x00 to 0x0f in order, so any reordering in the GUID form is plain to see.
     */
    private static final byte[] KEY_ID = {
        0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };

    /** A header object: length, one record of type 1 holding the UTF-16LE rights management header. */
    private static String headerObject(final String xml) {
        final byte[] record = xml.getBytes(Charset.forName("UTF-16LE"));
        // A 4-byte total length, a 2-byte record count, a 2-byte record type and a 2-byte record
        // length, little-endian, come before the XML.
        final ByteBuffer buffer = ByteBuffer.allocate(4 + 2 + 2 + 2 + record.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(buffer.capacity()).putShort((short) 1).putShort((short) 1).putShort((short) record.length);
        buffer.put(record);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    private static String kid() {
        return Base64.encodeToString(KEY_ID, Base64.NO_WRAP);
    }

    @Test
    public void keyIdOfAVersion4HeaderIsReadAsAGuid() {
        final String assetId = headerObject("<WRMHEADER version=\"4.0.0.0\"><DATA><PROTECTINFO><KEYLEN>16</KEYLEN>"
                + "<ALGID>AESCTR</ALGID></PROTECTINFO><KID>" + kid() + "</KID></DATA></WRMHEADER>");

        final PlayReadyContentIdentifier identifier =
                PlayReadyContentIdentifier.createUsingTitleIdAndDrmAssetId("TITLE1", assetId);

        assertEquals("TITLE1", identifier.getTitleId());
        // The first three GUID groups take their bytes in reverse: 00 01 02 03 reads 03020100, 04
        // 05 reads 0504 and 06 07 reads 0706, while the last eight bytes keep their order.
        assertEquals("03020100-0504-0706-0809-0a0b0c0d0e0f", identifier.getKeyId());
        // The base64 form is the raw key id, unchanged.
        assertEquals(kid(), identifier.getKeyIdBase64());
        // The header re-encodes to exactly the asset id it was read from.
        assertEquals(assetId, identifier.getHeader().asBase64());
        assertEquals("playready://" + kid() + ".playready", identifier.getHeader().getPlayreadyUriFromKeyID());
    }

    @Test
    public void keyIdGivenAsAttributeOfALaterHeaderVersionIsRead() {
        // Here the key id sits in the VALUE attribute of a KID inside KIDS, not as the element's
        // text.
        final String assetId = headerObject("<WRMHEADER version=\"4.2.0.0\"><DATA><PROTECTINFO><KIDS>"
                + "<KID ALGID=\"AESCTR\" VALUE=\"" + kid() + "\"></KID></KIDS></PROTECTINFO></DATA></WRMHEADER>");

        assertEquals("03020100-0504-0706-0809-0a0b0c0d0e0f",
                PlayReadyContentIdentifier.createUsingTitleIdAndDrmAssetId("TITLE1", assetId).getKeyId());
    }

    @Test
    public void assetIdThatIsNoHeaderGivesNoKeyId() {
        // Twenty base64 characters decode to 15 bytes, short of the declared length and of the
        // XML.
        final String truncated = headerObject("<WRMHEADER><DATA><KID>" + kid() + "</KID></DATA></WRMHEADER>")
                .substring(0, 20);

        assertNull(PlayReadyContentIdentifier.createUsingTitleIdAndDrmAssetId("TITLE1", truncated).getHeader());
        // Text that is not base64 yields no key id rather than an exception.
        assertNull(PlayReadyContentIdentifier.createUsingTitleIdAndDrmAssetId("TITLE1", "not base64 !").getKeyId());
        // A well-formed header with no KID parses to no header at all.
        assertNull(PlayReadyHeader.fromBase64(headerObject("<WRMHEADER><DATA></DATA></WRMHEADER>")));
    }
}
