/*
 * Holds one ParserMapFunction for each title fragment type, each built once when the class is
 * initialized and shared through a public static final field. A function maps the value of a
 * fragment's "version" field to the Parser class for that version, with each addMatch call taking
 * the parser class, the field name and the expected value, and build() producing the function.
 * Only the playback fragment has more than one version registered; every other fragment type here
 * accepts only version "1".
 */
package com.amazon.atv.title.v1;

import com.amazon.atv.title.v1.fragment.accessibility.v1.AccessibilityFragmentV1;
import com.amazon.atv.title.v1.fragment.acquisition.v1.AcquisitionFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.atv.title.v1.fragment.computed.v1.ComputedFragmentV1;
import com.amazon.atv.title.v1.fragment.family.v1.FamilyFragmentV1;
import com.amazon.atv.title.v1.fragment.images.v1.ImagesFragmentV1;
import com.amazon.atv.title.v1.fragment.imdb.v1.ImdbFragmentV1;
import com.amazon.atv.title.v1.fragment.playback.v1.PlaybackFragmentV1;
import com.amazon.atv.title.v1.fragment.playback.v2.PlaybackFragmentV2;
import com.amazon.atv.title.v1.fragment.playback.v3.PlaybackFragmentV3;
import com.amazon.atv.title.v1.fragment.playback.v4.PlaybackFragmentV4;
import com.amazon.atv.title.v1.fragment.playback.v5.PlaybackFragmentV5;
import com.amazon.atv.title.v1.fragment.playback.v6.PlaybackFragmentV6;
import com.amazon.atv.title.v1.fragment.reviews.v1.ReviewsFragmentV1;
import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Parser map functions that pick the parser for each title fragment by its version field.
 */
public class ParserConstants {
    //@formatter:off
    public static final ParserMapFunction<AccessibilityFragment> ACCESSIBILITYFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<AccessibilityFragment>newBuilder()
            .addMatch(AccessibilityFragmentV1.Parser.class, "version", "1")
            .build();

    /**
     * The field name "version" and value "1" are passed to addMatch as strings, the same pair used
     * by every single-version fragment in this class.
     */
    public static final ParserMapFunction<AcquisitionFragment> ACQUISITIONFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<AcquisitionFragment>newBuilder()
            .addMatch(AcquisitionFragmentV1.Parser.class, "version", "1")
            .build();

    public static final ParserMapFunction<CatalogFragment> CATALOGFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<CatalogFragment>newBuilder()
            .addMatch(CatalogFragmentV1.Parser.class, "version", "1")
            .build();

    public static final ParserMapFunction<ComputedFragment> COMPUTEDFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<ComputedFragment>newBuilder()
            .addMatch(ComputedFragmentV1.Parser.class, "version", "1")
            .build();

    public static final ParserMapFunction<FamilyFragment> FAMILYFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<FamilyFragment>newBuilder()
            .addMatch(FamilyFragmentV1.Parser.class, "version", "1")
            .build();

    public static final ParserMapFunction<ImagesFragment> IMAGESFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<ImagesFragment>newBuilder()
            .addMatch(ImagesFragmentV1.Parser.class, "version", "1")
            .build();

    public static final ParserMapFunction<ImdbFragment> IMDBFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<ImdbFragment>newBuilder()
            .addMatch(ImdbFragmentV1.Parser.class, "version", "1")
            .build();

    /**
     * Playback fragments map versions "1" through "6" to six separate parser classes, one per
     * version; for example, a fragment whose version field is "4" goes to
     * PlaybackFragmentV4.Parser. A new playback version needs its own addMatch line on this chain.
     */
    public static final ParserMapFunction<PlaybackFragment> PLAYBACKFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<PlaybackFragment>newBuilder()
            .addMatch(PlaybackFragmentV1.Parser.class, "version", "1")
            .addMatch(PlaybackFragmentV2.Parser.class, "version", "2")
            .addMatch(PlaybackFragmentV3.Parser.class, "version", "3")
            .addMatch(PlaybackFragmentV4.Parser.class, "version", "4")
            .addMatch(PlaybackFragmentV5.Parser.class, "version", "5")
            .addMatch(PlaybackFragmentV6.Parser.class, "version", "6")
            .build();

    /**
     * Like the other single-version fragments, reviews register version "1" only, so supporting
     * another version means adding an addMatch call with a new value and parser class to this
     * chain.
     */
    public static final ParserMapFunction<ReviewsFragment> REVIEWSFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<ReviewsFragment>newBuilder()
            .addMatch(ReviewsFragmentV1.Parser.class, "version", "1")
            .build();
    //@formatter:on
}
