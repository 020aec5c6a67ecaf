package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdParameters;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastInlineLinear;
import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastVideoClicks;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Linear elements related to a VAST document into an object strucuture.
 *
 */
public class VastInlineLinearParser {

    /**
     * Parses the Linear element related to a VAST document into an object
     * structure.
     *
     * @param parser
     *            XmlPullParser instance with the current context.
     * @return VastInlineLinear instance containing the parsed data.
     */
    @Nonnull
    public static VastInlineLinear parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final ImmutableList.Builder<VastIcon> vastIconsBuilder = ImmutableList.builder();

        // Parse linear element attributes
        VastOffset vastSkipOffset = null;

        final int attributeCount = parser.getAttributeCount();

        for (int i = 0; i < attributeCount; i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);

            if (name.equals("skipOffset")) {
                vastSkipOffset = VastOffset.parseXmlString(value);
            } else {
                // If the VAST document contains an unrecognizable attribute it should be silently ignored.
            }
        }

        // Every child is optional: an absent one stays null in the result, and a repeated one
        // replaces the earlier value.
        VastTimeSpan adDuration = null;
        VastAdParameters vastAdParameters = null;
        List<VastMediaFile> vastMediaFiles = null;
        List<VastTracking> vastTrackings = null;
        VastVideoClicks vastVideoClicks = null;

        // Parse linear ad child elements
        while (!ParserUtils.closingTagReached(parser, "Linear")) {
            // nextTag throws on non-whitespace text, so text directly inside Linear fails the
            // parse.
            parser.nextTag();
            final String name = parser.getName();

            if (name.equals("AdParameters")) {
                vastAdParameters = VastAdParametersParser.parse(parser);
            } else if (name.equals("Duration")) {
                adDuration = VastInlineLinearDurationParser.parse(parser);
            } else if (name.equals("MediaFiles")) {
                vastMediaFiles = VastMediaFilesParser.parse(parser);
            } else if (name.equals("TrackingEvents")) {
                vastTrackings = VastTrackingEventsParser.parse(parser);
            } else if (name.equals("VideoClicks")) {
                vastVideoClicks = VastVideoClicksParser.parse(parser);
            } else if (name.equals("Icons")) {
                vastIconsBuilder.addAll(VastIconsParser.parse(parser));
            } else {
                // Unrecognized tags are ignored.
            }
        }

        // The icon list is empty rather than null when no Icons children appear, unlike the other
        // child values.
        final VastInlineLinear vastInlineLinear =
                new VastInlineLinear(vastIconsBuilder.build(), vastTrackings, vastVideoClicks,
                        vastSkipOffset, adDuration, vastAdParameters, vastMediaFiles);
        return vastInlineLinear;
    }

}
