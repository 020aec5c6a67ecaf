package com.amazon.avod.util.json;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Parser for JSON array list elements.
 * NOTE: This parser should be used when the parser of the entry objects can fail.
 * If parsing of some of the entries fails, they will be ignored in parsing.
 */
public class ListParser<T> implements JacksonJsonParser<ImmutableList<T>> {
    private final @Nonnull JacksonJsonParser<T> mEntryParser;
    private final @Nonnull ServiceTypesProxy mServiceTypesProxy;

    /**
     * The constructor is private. newParser() always supplies ServiceTypesProxy.getInstance() for
     * reporting dropped entries.
     */
    private ListParser(final @Nonnull JacksonJsonParser<T> entryParser, final @Nonnull ServiceTypesProxy serviceTypesProxy) {
        mEntryParser = Preconditions.checkNotNull(entryParser, "entryParser");
        mServiceTypesProxy = Preconditions.checkNotNull(serviceTypesProxy, "serviceTypesProxy");
    }

    /**
     * Creates a newParser.
     *
     * @return the newParser
     */
    public static <U> ListParser<U> newParser(final JacksonJsonParser<U> entryParser) {
        return new ListParser<>(entryParser, ServiceTypesProxy.getInstance());
    }

    @Nonnull
    @Override
    public ImmutableList<T> parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        Preconditions.checkNotNull(parser, "parser");

        // The cursor is expected on START_ARRAY but this is not verified. The first nextToken()
        // below steps past it onto the first element.
        ImmutableList.Builder<T> listBuilder = ImmutableList.builder();
        // NOTE: pointer should be at start array
        for (JsonToken token = parser.nextToken(); JsonValidator.isInsideArray(token); token = parser.nextToken()) {
            try {
                // JSON null elements are skipped silently, without being logged and without
                // reaching the entry parser.
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    // The entry parser must leave the cursor on the element's last token so the
                    // loop's nextToken() reaches the next element.
                    listBuilder.add(mEntryParser.parse(parser));
                }
            } catch (final JsonContractException e) {
                parser.skipChildren();
                // Only JsonContractException drops a single entry. JsonParseException and
                // IOException propagate and abort the whole list.
                mServiceTypesProxy.exception(e, "Encountered JsonContractException parsing list entry; will drop from the list");
            }
        }

        return listBuilder.build();
    }

    /**
     * Resolve the provided JsonNode into this {@link JacksonJsonParser}'s type.
     *
     * @param node - JsonNode to resolve.
     * @return object corresponding to this {@link JacksonJsonParser}'s type.
     * @throws IOException
     * @throws JsonParseException
     */
    @Nonnull
    @Override
    public ImmutableList<T> parse(@Nonnull JsonNode node) throws IOException, JsonParseException, JsonContractException {
        Preconditions.checkNotNull(node, "node");
        // A non-array node fails the whole parse, unlike a bad element, which is only dropped.
        if (!node.isArray()) {
            throw new JsonContractException("Can't parse a non-array json node to list");
        }

        ImmutableList.Builder<T> builder = ImmutableList.builder();
        for (final JsonNode nodeElement : node) {
            try {
                // Unlike the streaming parse, JSON null elements are handed to the entry parser
                // here rather than skipped.
                builder.add((mEntryParser.parse(nodeElement)));
            } catch (final JsonContractException e) {
                mServiceTypesProxy.exception(e, "Encountered JsonContractException parsing list entry; will drop from the list");
            }
        }
        return builder.build();
    }
}
