package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastIcon;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Icons element, a list of Icon elements.
 */
public class VastIconsParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() == "Icons".
     *
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() == "Icons".
     *
     * @param parser An XmlPullParser pointing to a Icons element.
     * @return The Icon children in document order; empty, never null, when there are none.
     */
    @Nonnull
    public static List<VastIcon> parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final ImmutableList.Builder<VastIcon> builder = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "Icons")) {
            parser.nextTag();
            if (parser.getEventType() == XmlPullParser.START_TAG && "Icon".equals(parser.getName())) {
                builder.add(VastIconParser.parse(parser));
            }
        }
        return builder.build();
    }
}
