/*
 * Shared base for the collection models. It holds the fields common to all collection kinds, each
 * optional apart from the required type and the primitive version. A concrete subclass supplies a
 * Builder whose build() returns that subclass. The nested Parser leaves all decoding to
 * PolymorphicJsonParser, configured with ParserConstants.COLLECTION_TYPE_PARSER_MAP_FUNCTION.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

public abstract class Collection {
    public final Optional<ImmutableList<Action>> collectionActionList;
    public final Optional<Analytics> analytics;
    public final Optional<ImmutableMap<String, ImmutableList<Action>>> itemTypeToActionMap;
    public final Optional<ImmutableList<ActionConsequence>> actionConsequences;
    public final Optional<String> debugAttributes;
    public final Optional<NavigationalAction> zoomInLink;
    public final Optional<PresentationData> presentationData;
    public final Optional<String> collectionId;
    public final Optional<TimeToLive> timeToLive;
    public final Optional<NavigationalAction> zoomOutLink;
    public final Optional<String> text;
    public final int version;
    public final Optional<Items> items;
    public final CollectionType type;
    public final Optional<String> subtext;

    /**
     * Each nullable builder field becomes Optional.absent() when unset. Only type is checked: a
     * null type throws NullPointerException. version is copied as is, so an unset version reads 0.
     */
    protected Collection(Builder builder) {
        this.collectionActionList = Optional.fromNullable(builder.collectionActionList);
        this.analytics = Optional.fromNullable(builder.analytics);
        this.itemTypeToActionMap = Optional.fromNullable(builder.itemTypeToActionMap);
        this.actionConsequences = Optional.fromNullable(builder.actionConsequences);
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);
        this.zoomInLink = Optional.fromNullable(builder.zoomInLink);
        this.presentationData = Optional.fromNullable(builder.presentationData);
        this.collectionId = Optional.fromNullable(builder.collectionId);
        this.timeToLive = Optional.fromNullable(builder.timeToLive);
        this.zoomOutLink = Optional.fromNullable(builder.zoomOutLink);
        this.text = Optional.fromNullable(builder.text);
        this.version = builder.version;
        this.items = Optional.fromNullable(builder.items);
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.subtext = Optional.fromNullable(builder.subtext);
    }

    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof Collection)) {
            return false;
        } else {
            Collection other = (Collection)o;
            // Compares all fifteen fields, boxing version so Objects.equal applies uniformly. The
            // instanceof check admits any Collection subclass, and only fields declared here take
            // part.
            return Objects.equal(this.collectionActionList, other.collectionActionList) && Objects.equal(this.analytics,
                    other.analytics) && Objects.equal(this.itemTypeToActionMap, other.itemTypeToActionMap) && Objects.equal(this.actionConsequences,
                    other.actionConsequences) && Objects.equal(this.debugAttributes, other.debugAttributes) && Objects.equal(this.zoomInLink,
                    other.zoomInLink) && Objects.equal(this.presentationData, other.presentationData) && Objects.equal(this.collectionId,
                    other.collectionId) && Objects.equal(this.timeToLive, other.timeToLive) && Objects.equal(this.zoomOutLink,
                    other.zoomOutLink) && Objects.equal(this.text, other.text) && Objects.equal(Integer.valueOf(this.version),
                    Integer.valueOf(other.version)) && Objects.equal(this.items, other.items) && Objects.equal(this.type,
                    other.type) && Objects.equal(this.subtext, other.subtext);
        }
    }

    public int hashCode() {
        // Hashes the same fifteen fields that equals compares, so equal objects hash alike.
        return Objects.hashCode(new Object[]{this.collectionActionList, this.analytics, this.itemTypeToActionMap, this.actionConsequences, this.debugAttributes, this.zoomInLink, this.presentationData, this.collectionId, this.timeToLive, this.zoomOutLink, this.text, Integer.valueOf(this.version), this.items, this.type, this.subtext});
    }

    public String toString() {
        return MoreObjects.toStringHelper(this).add("collectionActionList", this.collectionActionList).add("analytics", this.analytics).add("itemTypeToActionMap", this.itemTypeToActionMap).add("actionConsequences", this.actionConsequences).add("debugAttributes", this.debugAttributes).add("zoomInLink", this.zoomInLink).add("presentationData", this.presentationData).add("collectionId", this.collectionId).add("timeToLive", this.timeToLive).add("zoomOutLink", this.zoomOutLink).add("text", this.text).add("version", this.version).add("items", this.items).add("type", this.type).add("subtext", this.subtext).toString();
    }

    /**
     * Public mutable fields for a single thread. version starts at 0 and type at null; a null type
     * makes this class's constructor throw.
     */
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder {
        public ImmutableList<Action> collectionActionList;
        public Analytics analytics;
        public ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
        public ImmutableList<ActionConsequence> actionConsequences;
        public String debugAttributes;
        public NavigationalAction zoomInLink;
        public PresentationData presentationData;
        public String collectionId;
        public TimeToLive timeToLive;
        public NavigationalAction zoomOutLink;
        public String text;
        public int version;
        public Items items;
        public CollectionType type;
        public String subtext;

        /**
         * Each concrete collection returns its own subtype here.
         */
        public abstract Collection build();
    }
    /**
     * Keeps no state of its own. Parsing behaviour comes from PolymorphicJsonParser and the
     * collection parser map function passed to it.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Collection> {
        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper, ParserConstants.COLLECTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }


}
