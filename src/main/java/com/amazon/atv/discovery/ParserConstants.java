/*
 * Holds one static ParserMapFunction per polymorphic model base type, each built from addMatch
 * entries that pair a concrete Parser class with the JSON field/value pairs that select it. Most
 * tables key on both "type" and "version", while some key on "version" alone, where the version is
 * the only thing separating the subclasses. The same concrete parser can appear in several tables,
 * each typed to a different base, so a field declared with the narrower base type is given only
 * that family of parsers. Match values are written as strings such as "1" and "2".
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.ParserMapFunction;
import com.amazon.avod.xray.TimeIndexedCollection;
import com.amazon.avod.xray.XRayGraphedItem;
import com.amazon.avod.xray.XrayTab;
import com.amazon.avod.xray.XrayTrickplayItem;

/**
 * Parser map functions that pick the parser for an object by its type and version fields.
 */
public class ParserConstants {
    //@formatter:off
    public static final ParserMapFunction<Item> ITEM_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<Item>newBuilder()
            .addMatch(TitleCard.Parser.class, "type", "titleCard", "version", "1")
            .addMatch(Person.Parser.class, "type", "person", "version", "1")
            .addMatch(TextLink.Parser.class, "type", "textLink", "version", "1")
            .addMatch(ImageLink.Parser.class, "type", "imageLink", "version", "1")
            .addMatch(ImageTextLink.Parser.class, "type", "imageTextLink", "version", "1")
            .addMatch(PlaceHolder.Parser.class, "type", "placeHolder", "version", "1")
            .addMatch(LiveChannelCard.Parser.class, "type", "liveChannelCard", "version", "1")
            .addMatch(BlueprintedItem.Parser.class, "type", "blueprintedItem", "version", "1")
            .addMatch(XRayGraphedItem.Parser.class, "type", "xrayGraphedItem", "version", "1")
            .addMatch(XrayTrickplayItem.Parser.class, "type", "xrayTrickplayItem", "version", "1")
            .addMatch(RelatedCollectionBlueprintedItem.Parser.class, "type", "relatedCollectionBlueprintedItem", "version", "1")
            .build();

    /**
     * Action table: "navigational" and "pagination" each appear twice with the same type value, so
     * only the "version" value (1 or 2) picks between the V1 and V2 parser. ChangeAction is
     * selected by the type value "remove".
     */
    public static final ParserMapFunction<Action> ACTION_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<Action>newBuilder()
            .addMatch(NavigationalAction.Parser.class, "type", "navigational", "version", "1")
            .addMatch(NavigationalActionV2.Parser.class, "type", "navigational", "version", "2")
            .addMatch(ChangeAction.Parser.class, "type", "remove", "version", "1")
            .addMatch(PaginationAction.Parser.class, "type", "pagination", "version", "1")
            .addMatch(PaginationActionV2.Parser.class, "type", "pagination", "version", "2")
            .build();

    /**
     * Repeats the two navigational entries from the Action table, typed to NavigationalActionBase
     * so that a field of that type resolves only to a navigational parser. A new navigational
     * version therefore has to be added to both tables to be reachable from both base types.
     */
    public static final ParserMapFunction<NavigationalActionBase> NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<NavigationalActionBase>newBuilder()
            .addMatch(NavigationalAction.Parser.class, "type", "navigational", "version", "1")
            .addMatch(NavigationalActionV2.Parser.class, "type", "navigational", "version", "2")
            .build();

    /**
     * Repeats the two pagination entries from the Action table, typed to PaginationActionBase. As
     * with the navigational table, the two copies have to be kept in step.
     */
    public static final ParserMapFunction<PaginationActionBase> PAGINATIONACTIONBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<PaginationActionBase>newBuilder()
            .addMatch(PaginationAction.Parser.class, "type", "pagination", "version", "1")
            .addMatch(PaginationActionV2.Parser.class, "type", "pagination", "version", "2")
            .build();

    /**
     * Collection layouts, all at version 1, with each layout type string mapped to exactly one
     * parser. A payload with a layout type not listed here has no entry in this table.
     */
    public static final ParserMapFunction<Collection> COLLECTION_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<Collection>newBuilder()
            .addMatch(Grid.Parser.class, "type", "grid", "version", "1")
            .addMatch(GridPreview.Parser.class, "type", "gridPreview", "version", "1")
            .addMatch(VerticalList.Parser.class, "type", "verticalList", "version", "1")
            .addMatch(Carousel.Parser.class, "type", "carousel", "version", "1")
            .addMatch(HeroCarousel.Parser.class, "type", "heroCarousel", "version", "1")
            .addMatch(SeededCarousel.Parser.class, "type", "seededCarousel", "version", "1")
            .addMatch(SeededGridPreview.Parser.class, "type", "seededGridPreview", "version", "1")
            .addMatch(FacetedCarousel.Parser.class, "type", "facetedCarousel", "version", "1")
            .addMatch(VerticalGroup.Parser.class, "type", "verticalGroup", "version", "1")
            .addMatch(ContinuousPlaybackQueue.Parser.class, "type", "continuousPlaybackQueue", "version", "1")
            .addMatch(SelectableTextLinks.Parser.class, "type", "selectableTextLinks", "version", "1")
            .addMatch(Tile.Parser.class, "type", "tile", "version", "1")
            .build();

    /**
     * Version-2 filters. The type strings "singleFilter" and "multiFilter" are the same ones used
     * by the version-1 Filter table below, so the version value is what separates SingleFilterV2
     * from SingleFilter across the two tables.
     */
    public static final ParserMapFunction<FilterBase> FILTERBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<FilterBase>newBuilder()
            .addMatch(SingleFilterV2.Parser.class, "type", "singleFilter", "version", "2")
            .addMatch(MultiFilterV2.Parser.class, "type", "multiFilter", "version", "2")
            .build();

    /**
     * Matches on "version" alone, and only version 2 has a parser, so a FiltersBase object at any
     * other version has no entry here.
     */
    public static final ParserMapFunction<FiltersBase> FILTERSBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<FiltersBase>newBuilder()
            .addMatch(FiltersV2.Parser.class, "version", "2")
            .build();

    /**
     * No "type" key: sections are told apart purely by version, 1 for Section and 2 for SectionV2.
     */
    public static final ParserMapFunction<SectionBase> SECTIONBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<SectionBase>newBuilder()
            .addMatch(Section.Parser.class, "version", "1")
            .addMatch(SectionV2.Parser.class, "version", "2")
            .build();

    /**
     * Version-1 filters, sharing type strings with the version-2 FilterBase table above but typed
     * to the Filter base.
     */
    public static final ParserMapFunction<Filter> FILTER_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<Filter>newBuilder()
            .addMatch(SingleFilter.Parser.class, "type", "singleFilter", "version", "1")
            .addMatch(MultiFilter.Parser.class, "type", "multiFilter", "version", "1")
            .build();

    /**
     * A single version-only entry: FilterValueBase resolves to FilterValueV2 only when "version"
     * is 2.
     */
    public static final ParserMapFunction<FilterValueBase> FILTERVALUEBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<FilterValueBase>newBuilder()
            .addMatch(FilterValueV2.Parser.class, "version", "2")
            .build();

    /**
     * Version decides between Items (1) and ItemsV2 (2); no type field is consulted.
     */
    public static final ParserMapFunction<ItemsBase> ITEMSBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<ItemsBase>newBuilder()
            .addMatch(Items.Parser.class, "version", "1")
            .addMatch(ItemsV2.Parser.class, "version", "2")
            .build();

    /**
     * Version decides between Page (1) and PageV2 (2); no type field is consulted.
     */
    public static final ParserMapFunction<PageBase> PAGEBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<PageBase>newBuilder()
            .addMatch(Page.Parser.class, "version", "1")
            .addMatch(PageV2.Parser.class, "version", "2")
            .build();

    /**
     * The Widget table mixes versions per type: "collection" and "navigations" are matched at
     * version 2, while the other five entries are at version 1. Two of those entries come from the
     * xray package, the same as two entries in the Item table.
     */
    public static final ParserMapFunction<Widget> WIDGET_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<Widget>newBuilder()
            .addMatch(DataWidget.Parser.class, "type", "dataWidget", "version", "1")
            .addMatch(WidgetGroup.Parser.class, "type", "widgetGroup", "version", "1")
            .addMatch(CollectionV2.Parser.class, "type", "collection", "version", "2")
            .addMatch(TimeIndexedCollection.Parser.class, "type", "timeIndexedCollection", "version", "1")
            .addMatch(NavigationsV2.Parser.class, "type", "navigations", "version", "2")
            .addMatch(XrayTab.Parser.class, "type", "xrayTab", "version", "1")
            .addMatch(ItemsWidget.Parser.class, "type", "itemsWidget", "version", "1")
            .build();

    /**
     * Version decides between Sort (1) and SortV2 (2).
     */
    public static final ParserMapFunction<SortBase> SORTBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<SortBase>newBuilder()
            .addMatch(Sort.Parser.class, "version", "1")
            .addMatch(SortV2.Parser.class, "version", "2")
            .build();

    /**
     * Version decides between Sorts (1) and SortsV2 (2).
     */
    public static final ParserMapFunction<SortsBase> SORTSBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<SortsBase>newBuilder()
            .addMatch(Sorts.Parser.class, "version", "1")
            .addMatch(SortsV2.Parser.class, "version", "2")
            .build();

    /**
     * A single entry: only version 1 maps to SortOption.
     */
    public static final ParserMapFunction<SortOptionBase> SORTOPTIONBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<SortOptionBase>newBuilder()
            .addMatch(SortOption.Parser.class, "version", "1")
            .build();

    /**
     * NavigationsV2 is keyed here on version 2 alone, whereas the Widget table also requires the
     * type "navigations" for the same parser.
     */
    public static final ParserMapFunction<NavigationsBase> NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<NavigationsBase>newBuilder()
            .addMatch(NavigationsV2.Parser.class, "version", "2")
            .build();

    /**
     * A single entry: TitleActions resolves to TitleActionsV1 only for version 1.
     */
    public static final ParserMapFunction<TitleActions> TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<TitleActions>newBuilder()
            .addMatch(TitleActionsV1.Parser.class, "version", "1")
            .build();
    //@formatter:on
}
