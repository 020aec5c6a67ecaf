package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinear;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinearAds;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a NonLinearAds element of a wrapper creative. A wrapper's NonLinear elements carry the
 * same attributes, click tracking and tracking events as inline ones, so they are read by
 * {@link VastInlineNonLinearParser}.
 */
public class VastWrapperNonLinearAdsParser {
    /**
     * pre-condition: parser on the NonLinearAds start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to a NonLinearAds element.
     * @return The wrapper non-linear ads.
     * @throws VastException if more than one TrackingEvents element is found.
     */
    @Nonnull
    public static VastWrapperNonLinearAds parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        List<VastTracking> trackingEvents = null;
        int numTrackingEvents = 0;
        final ImmutableList.Builder<VastWrapperNonLinear> nonLinearsBuilder = ImmutableList.builder();

        while (!ParserUtils.closingTagReached(parser, "NonLinearAds")) {
            parser.nextTag();
            final String tagName = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (tagName.equals("NonLinear")) {
                nonLinearsBuilder.add(VastInlineNonLinearParser.parse(parser));
            } else if (tagName.equals("TrackingEvents")) {
                trackingEvents = VastTrackingEventsParser.parse(parser);
                ++numTrackingEvents;
            }
        }

        if (numTrackingEvents > 1) {
            throw new VastException(VastError.NONLINEAR_ADS_EXCESS_TRACKING_EVENTS);
        }
        return new VastWrapperNonLinearAds(trackingEvents, nonLinearsBuilder.build());
    }
}
