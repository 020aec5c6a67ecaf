package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastVideoClicks;
import com.amazon.avod.ads.parser.vast.VastWrapperLinear;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a Linear element inside a WrapperAd's Creative.
 */
public class VastWrapperLinearParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() ==
     * "Linear".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() ==
     * "Linear".
     * 
     * @param parser An XmlPullParser that is pointing towards a Linear element.
     * @return A VastWrapperLinear object which was created from the parser input.
     * @throws XmlPullParserException Thrown if the parser encounters an error.
     * @throws IOException Thrown if the parser encounters an error.
     * @throws NullPointerException Thrown if parser is null.
     */
    @Nonnull
    public static VastWrapperLinear parse(@Nonnull final XmlPullParser parser) throws
            XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Each stays null when its element is absent; a repeated element replaces the earlier one.
        List<VastIcon> icons = null;
        List<VastTracking> trackingEvents = null;
        VastVideoClicks videoClicks = null;

        // Only TrackingEvents, VideoClicks and Icons are read; other children are stepped over by
        // nextTag(), which throws on non-whitespace text.
        while (!ParserUtils.closingTagReached(parser, "Linear")) {
            parser.nextTag();
            final String tagName = parser.getName();
            if (tagName.equals("TrackingEvents")) {
                trackingEvents = VastTrackingEventsParser.parse(parser);
            } else if (tagName.equals("VideoClicks")) {
                videoClicks = VastVideoClicksParser.parse(parser);
            } else if (tagName.equals("Icons")) {
                icons = VastIconsParser.parse(parser);
            }
        }

        return new VastWrapperLinear(icons, trackingEvents, videoClicks);
    }
}
