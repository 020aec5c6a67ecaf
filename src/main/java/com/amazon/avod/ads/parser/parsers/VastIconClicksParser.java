package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastIconClicks;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the IconClicks element related to a VAST document into an object structure.
 *
 */
public class VastIconClicksParser {

    /**
     * Parses the IconClicks element related to a VAST document into an object structure.
     * @param parser XmlPullParser instance with the current context.
     * @return       VastIconClicks instance containing the parsed data.
     */
    @Nonnull
    public static VastIconClicks parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        URI clickThroughUri = null;
        // Counts IconClickThrough elements so a repeat can be rejected after the loop.
        int uriCount = 0;
        ImmutableList.Builder<URI> uris = ImmutableList.builder();

        while (!ParserUtils.closingTagReached(parser, "IconClicks")) {
            parser.nextTag();
            final String name = parser.getName();

            if (name.equals("IconClickThrough")) {
                clickThroughUri = ParserUtils.parseUri(parser, name);
                uriCount++;
            } else if (name.equals("IconClickTracking")) {
                // Tracking URIs may repeat and are kept in order; an empty element adds an empty
                // URI.
                uris.add(ParserUtils.parseUri(parser, name));
            } else {
                // Unrecognized tags are ignored.
            }
        }

        // At most one click-through is allowed; none is fine and leaves clickThroughUri null.
        if (uriCount > 1) {
            throw new VastException(VastError.ICON_CLICKS_EXCESS_ICON_CLICK_THROUGH);
        }

        final VastIconClicks iconClicks = new VastIconClicks(uris.build(), clickThroughUri);
        return iconClicks;
    }
}
