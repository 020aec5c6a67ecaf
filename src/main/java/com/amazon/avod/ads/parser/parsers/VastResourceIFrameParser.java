package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastResourceIFrame;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This parser is responsible for interpreting an IFrameResource element. This type is meant to be
 * encompassed by a parent tag such as NonLinear or Companion.
 */
public class VastResourceIFrameParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() ==
     * "IFrameResource".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() ==
     * "IFrameResource".
     * 
     * @param parser An XmlPullParser that is pointing towards an IFrameResource element.
     * @return A VastResourceIFrame object that was created from the parser input.
     * @throws XmlPullParserException Thrown if the XPP encounters an error on the stream.
     * @throws IOException Thrown if the XPP encounters an error on the stream.
     * @throws NullPointerException Thrown if the parser is null.
     */
    @Nonnull
    public static VastResourceIFrame parse(@Nonnull final XmlPullParser parser) throws
            XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // The resource URI is the element's text; no attributes are read. The name passed is this
        // element's own, matching the postcondition that leaves the parser on the IFrameResource
        // end tag.
        final URI uri = ParserUtils.parseUri(parser, "IFrameResource");

        return new VastResourceIFrame(uri);
    }
}
