package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the MediaFiles element, a list of MediaFile elements.
 */
public class VastMediaFilesParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() == "MediaFiles".
     *
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() == "MediaFiles".
     *
     * @param parser An XmlPullParser pointing to a MediaFiles element.
     * @return The MediaFile children in document order; empty, never null, when there are none.
     */
    @Nonnull
    public static List<VastMediaFile> parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final ImmutableList.Builder<VastMediaFile> builder = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "MediaFiles")) {
            parser.nextTag();
            if (parser.getEventType() == XmlPullParser.START_TAG && "MediaFile".equals(parser.getName())) {
                builder.add(VastMediaFileParser.parse(parser));
            }
        }
        return builder.build();
    }
}
