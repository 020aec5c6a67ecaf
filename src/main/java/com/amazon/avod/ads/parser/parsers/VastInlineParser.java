package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdSystem;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastImpression;
import com.amazon.avod.ads.parser.vast.VastInline;
import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.amazon.avod.ads.parser.vast.VastPricing;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an InLine ad defined in the VAST specification. Does not make any assumptions about
 * the proper versioning of the DTD, the parser will use elements when possible and ignore all
 * others.
 */
public class VastInlineParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() ==
     * "InLine".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() ==
     * "InLine".
     * 
     * @param parser An XmlPullParser that is pointing towards a InLine element.
     * @return A VastInline object, which was created from the parser input.
     * @throws XmlPullParserException Thrown if the parser encounters an error on the stream.
     * @throws IOException Thrown if the parser encounters an error on the stream.
     * @throws NullPointerException Thrown if parser is null.
     */
    @Nonnull
    public static VastInline parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        VastAdSystem adSystem = null;
        String adTitle = null;
        String description = null;
        String advertiser = null;
        VastPricing pricing = null;

        final ImmutableList.Builder<URI> uriListBuilder = ImmutableList.builder();
        final ImmutableList.Builder<URI> errorUriListBuilder = ImmutableList.builder();
        final List<URI> surveyUris;
        final List<URI> errorUris;

        final ImmutableList.Builder<VastImpression> impressionListBuilder = ImmutableList.builder();
        final List<VastImpression> impressions;

        List<VastInlineCreative> creatives = null;
        List<VastExtension> extensions = null;

        // Each child parser leaves the parser on that child's end tag, so nextTag() then moves to
        // the next sibling or to the InLine end tag.
        while (!ParserUtils.closingTagReached(parser, "InLine")) {
            parser.nextTag();
            final String tagName = parser.getName();

            // Single-valued children such as AdSystem, AdTitle, Description, Advertiser, Pricing,
            // Creatives and Extensions keep the last occurrence and stay null if missing.
            if (tagName.equals("AdSystem")) {
                adSystem = VastAdSystemParser.parse(parser);
            } else if (tagName.equals("AdTitle")) {
                adTitle = ParserUtils.getTextNode(parser, tagName);
            } else if (tagName.equals("Description")) {
                description = ParserUtils.getTextNode(parser, tagName);
            } else if (tagName.equals("Advertiser")) {
                advertiser = ParserUtils.getTextNode(parser, tagName);
            } else if (tagName.equals("Pricing")) {
                pricing = VastPricingParser.parse(parser);
            } else if (tagName.equals("Survey")) {
                // Survey, Error and Impression may repeat; each occurrence is appended in document
                // order.
                uriListBuilder.add(ParserUtils.parseUri(parser, tagName));
            } else if (tagName.equals("Error")) {
                errorUriListBuilder.add(ParserUtils.parseUri(parser, tagName));
            } else if (tagName.equals("Impression")) {
                impressionListBuilder.add(VastImpressionParser.parse(parser));
            } else if (tagName.equals("Creatives")) {
                creatives = VastInlineCreativesParser.parse(parser);
            } else if (tagName.equals("Extensions")) {
                extensions = VastExtensionsParser.parse(parser);
            }
        }

        // These three lists are never null, only empty, whereas creatives and extensions are null
        // when absent.
        surveyUris = uriListBuilder.build();
        errorUris = errorUriListBuilder.build();
        impressions = impressionListBuilder.build();

        return new VastInline(adSystem, adTitle, impressions, creatives, description,
                advertiser, pricing, surveyUris, errorUris, extensions);
    }
}
