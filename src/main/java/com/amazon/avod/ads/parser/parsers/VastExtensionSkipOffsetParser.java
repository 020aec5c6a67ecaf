package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the {@code SkipOffset} element of a skippable ad extension: the time after which the ad
 * may be skipped, with a {@code showTimer} attribute telling whether a count-down is shown.
 */
public class VastExtensionSkipOffsetParser {
    /**
     * pre-condition: parser on the SkipOffset start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to a SkipOffset element.
     * @return The skip offset; zero when the element holds no time.
     */
    @Nonnull
    public static VastExtensionSkipOffset parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final String showTimerValue = parser.getAttributeValue(null, "showTimer");
        final boolean showTimer = showTimerValue != null && ParserUtils.parseBoolean(showTimerValue);

        final String offset = ParserUtils.getTextNode(parser, "SkipOffset");
        final VastTimeSpan offsetVal = offset != null ? VastTimeSpan.parseXmlTime(offset) : VastTimeSpan.getZeroTimeSpan();
        return new VastExtensionSkipOffset(offsetVal, showTimer);
    }
}
