/*
 * Reads a Wrapper ad element into a VastWrapper by looping over child tags until the closing
 * Wrapper tag. It hands AdSystem, VASTAdTagURI, Error, Impression, Creatives and Extensions to
 * their parsers and skips any other tag. Repeated Error and Impression children accumulate in
 * document order, while each of the other children keeps only its last occurrence.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdSystem;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastImpression;
import com.amazon.avod.ads.parser.vast.VastWrapper;
import com.amazon.avod.ads.parser.vast.VastWrapperCreative;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastWrapperParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() ==
     * "Wrapper".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() ==
     * "Wrapper".
     * 
     * @param parser An XmlPullParser that is pointing towards a Wrapper element.
     * @return A VastWrapper object created from the parser input.
     * @throws XmlPullParserException Thrown if the parser encounters an error.
     * @throws IOException Thrown if the parser encounters an error.
     * @throws NullPointerException Thrown if parser is null.
     */
    @Nonnull
    public static VastWrapper parse(@Nonnull final XmlPullParser parser) throws
            XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        VastAdSystem adSystem = null;
        URI vastAdTagUri = null;

        final ImmutableList.Builder<URI> uriListBuilder = ImmutableList.builder();
        final List<URI> errorUris;

        // Impressions are parsed into full VastImpression objects, but only their URIs are passed
        // on to the VastWrapper.
        final ImmutableList.Builder<VastImpression> impressionBuilder = ImmutableList.builder();
        final List<VastImpression> impressions;
        final ImmutableList.Builder<URI> impressionUriBuilder = ImmutableList.builder();

        // These stay null when the Creatives or Extensions element is absent, whereas the error
        // and impression lists built below come out empty instead.
        List<VastWrapperCreative> creatives = null;
        List<VastExtension> extensions = null;

        while (!ParserUtils.closingTagReached(parser, "Wrapper")) {
            parser.nextTag();

            final String tagName = parser.getName();
            if (tagName.equals("AdSystem")) {
                adSystem = VastAdSystemParser.parse(parser);
            } else if (tagName.equals("VASTAdTagURI")) {
                // A repeated VASTAdTagURI replaces the earlier one, so only the last is kept.
                vastAdTagUri = ParserUtils.parseUri(parser, tagName);
            } else if (tagName.equals("Error")) {
                uriListBuilder.add(ParserUtils.parseUri(parser, tagName));
            } else if (tagName.equals("Impression")) {
                impressionBuilder.add(VastImpressionParser.parse(parser));
            } else if (tagName.equals("Creatives")) {
                creatives = VastWrapperCreativesParser.parse(parser);
            } else if (tagName.equals("Extensions")) {
                extensions = VastExtensionsParser.parse(parser);
            }
        }

        // The lists are built only after the closing tag is reached, so each contains every
        // matching child, even when those children are interleaved with other elements.
        errorUris = uriListBuilder.build();
        impressions = impressionBuilder.build();
        // Maps each impression to its URI in the same order; for example, two Impression elements
        // A then B give the URI list [A, B].
        for (final VastImpression impression : impressions) {
            impressionUriBuilder.add(impression.getUri());
        }

        return new VastWrapper(adSystem, vastAdTagUri, errorUris, impressionUriBuilder.build(),
                creatives, extensions);
    }

}
