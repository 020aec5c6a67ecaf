package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastVideoClickLink;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses one link of a {@code VideoClicks} element: ClickThrough, ClickTracking or CustomClick.
 */
public class VastVideoClickLinkParser {
    /**
     * pre-condition: parser on the start tag named tagName; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to the link element.
     * @param tagName The name of the link element.
     * @return The link with its optional id and the URI of its text.
     */
    @Nonnull
    public static VastVideoClickLink parse(@Nonnull final XmlPullParser parser, @Nonnull final String tagName)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        Preconditions.checkNotNull(tagName, "tagName");

        final String id = parser.getAttributeValue(null, "id");
        return new VastVideoClickLink(id, ParserUtils.parseUri(parser, tagName));
    }
}
