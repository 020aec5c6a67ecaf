package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Creatives element, a list of Creative elements.
 */
public class VastInlineCreativesParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() == "Creatives".
     *
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() == "Creatives".
     *
     * @param parser An XmlPullParser pointing to a Creatives element.
     * @return The Creative children in document order; empty, never null, when there are none.
     */
    @Nonnull
    public static List<VastInlineCreative> parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final ImmutableList.Builder<VastInlineCreative> builder = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "Creatives")) {
            parser.nextTag();
            if (parser.getEventType() == XmlPullParser.START_TAG && "Creative".equals(parser.getName())) {
                builder.add(VastInlineCreativeParser.parse(parser));
            }
        }
        return builder.build();
    }
}
