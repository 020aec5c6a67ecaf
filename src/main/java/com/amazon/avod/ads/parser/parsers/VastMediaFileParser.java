/*
 * Turns one MediaFile element into a VastMediaFile. Its attributes supply the delivery type, MIME
 * type, bitrates, size, scaling flags, codec and API framework, and the element's text is read as
 * the media URI. Attribute names not checked below are skipped.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.ads.parser.vast.VastMediaFile.DeliveryType;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastMediaFileParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG, and parser.getName() ==
     * "MediaFile".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG, and parser.getName() ==
     * "MediaFile".
     * 
     * @param parser An XmlPullParser object pointing towards a MediaFile element.
     * @return A VastMediaFile object which was created from the parser input.
     * @throws XmlPullParserException Thrown if the parser encounters an error.
     * @throws IOException Thrown if the parser encounters an error.
     * @throws NullPointerException Thrown if parser is null.
     */
    @Nonnull
    public static VastMediaFile parse(@Nonnull final XmlPullParser parser) throws
            XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Defaults for absent attributes: the strings and delivery stay null, the bitrate and size
        // fields stay 0, and the two Boolean flags stay null rather than false.
        String id = null;
        DeliveryType delivery = null;
        String mimeType = null;
        int bitRate = 0;
        int minBitRate = 0;
        int maxBitRate = 0;
        int width = 0;
        int height = 0;
        Boolean scalable = null;
        Boolean maintainAspectRatio = null;
        String codec = null;
        String apiFramework = null;

        // All attributes are read before parseUri, which per the post-condition leaves the parser
        // on the closing MediaFile tag, where the start tag's attributes can no longer be read.
        final int numAttrs = parser.getAttributeCount();
        for (int i = 0; i < numAttrs; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("id")) {
                id = attrValue;
            } else if (attrName.equals("delivery")) {
                // The delivery string is mapped to a DeliveryType constant through
                // ParserUtils.enumValueOf; the MIME type comes from the separate type attribute.
                delivery = ParserUtils.enumValueOf(DeliveryType.class, attrValue);
            } else if (attrName.equals("type")) {
                mimeType = attrValue;
            } else if (attrName.equals("bitrate")) {
                // Three separate bitrate attributes are kept; for example, bitrate="800" with no
                // minBitrate or maxBitrate gives 800, 0, 0.
                bitRate = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("minBitrate")) {
                minBitRate = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("maxBitrate")) {
                maxBitRate = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("width")) {
                width = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("height")) {
                height = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("scalable")) {
                scalable = ParserUtils.parseBoolean(attrValue);
            } else if (attrName.equals("maintainAspectRatio")) {
                maintainAspectRatio = ParserUtils.parseBoolean(attrValue);
            } else if (attrName.equals("codec")) {
                codec = attrValue;
            } else if (attrName.equals("apiFramework")) {
                apiFramework = attrValue;
            }
        }

        final URI uri = ParserUtils.parseUri(parser, "MediaFile");

        // The constructor takes apiFramework before codec, the reverse of the order of the
        // attribute checks above, so keep that argument order when editing the call.
        return new VastMediaFile(id, delivery, mimeType, bitRate, minBitRate, maxBitRate, width,
                height, scalable, maintainAspectRatio, apiFramework, codec, uri);
    }
}
