package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vmap.VmapExtension;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Extensions element, a list of Extension elements.
 */
public class VmapExtensionsParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() == "Extensions".
     *
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() == "Extensions".
     *
     * @param parser An XmlPullParser pointing to a Extensions element.
     * @return The Extension children in document order; empty, never null, when there are none.
     */
    @Nonnull
    public static List<VmapExtension> parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final ImmutableList.Builder<VmapExtension> builder = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "Extensions")) {
            parser.nextTag();
            if (parser.getEventType() == XmlPullParser.START_TAG && "Extension".equals(parser.getName())) {
                builder.add(VmapExtensionParser.parse(parser));
            }
        }
        return builder.build();
    }
}
