package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastVideoClickLink;
import com.amazon.avod.ads.parser.vast.VastVideoClicks;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastVideoClicksParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG, and parser.getName() ==
     * "VideoClicks".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG, and parser.getName() ==
     * "VideoClicks".
     * 
     * @param parser An XmlPullParser object set to "VideoClicks".
     * @return A VastVideoClicks object created from the parser.
     * @throws XmlPullParserException Thrown if the parser encounters an error.
     * @throws IOException Thrown if the parser encounters an error.
     * @throws NullPointerException Thrown if the parser is null.
     */
    @Nonnull
    public static VastVideoClicks parse(@Nonnull final XmlPullParser parser) throws
            XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Null when no ClickThrough appears; a repeated ClickThrough keeps the last one.
        VastVideoClickLink clickThrough = null;
        // ClickTracking and CustomClick may repeat and are collected in document order; each list
        // is empty, not null, when none appear.
        final ImmutableList.Builder<VastVideoClickLink> clickTrackingBuilder =
                ImmutableList.builder();
        final ImmutableList.Builder<VastVideoClickLink> customClickBuilder =
                ImmutableList.builder();

        while (!ParserUtils.closingTagReached(parser, "VideoClicks")) {
            parser.nextTag();
            final String tagName = parser.getName();
            if (tagName.equals("ClickTracking")) {
                // The element's own name is passed, since one link parser handles all three kinds.
                clickTrackingBuilder.add(VastVideoClickLinkParser.parse(parser, "ClickTracking"));
            } else if (tagName.equals("CustomClick")) {
                customClickBuilder.add(VastVideoClickLinkParser.parse(parser, "CustomClick"));
            } else if (tagName.equals("ClickThrough")) {
                clickThrough = VastVideoClickLinkParser.parse(parser, "ClickThrough");
            }
        }

        return new VastVideoClicks(clickThrough, clickTrackingBuilder.build(), customClickBuilder
                .build());
    }
}
