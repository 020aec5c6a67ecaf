package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the {@code Duration} element of an inline Linear creative ("HH:MM:SS" or
 * "HH:MM:SS.mmm").
 */
public class VastInlineLinearDurationParser {
    /**
     * pre-condition: parser on the Duration start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to a Duration element.
     * @return The duration of the ad.
     * @throws XmlPullParserException if the element holds no text.
     */
    @Nonnull
    public static VastTimeSpan parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final String duration = ParserUtils.getTextNode(parser, "Duration");
        if (duration == null) {
            throw new XmlPullParserException("Duration element without a value");
        }
        return VastTimeSpan.parseXmlTime(duration);
    }
}
