package com.amazon.avod.util.json;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Parser for a JSON object map.
 * NOTE: This parser should be used when the parser of the map value (or map key) can fail.
 * If parsing of some of the entries fails, they will be ignored in parsing.
 */

public class MapParser<K, V> implements JacksonJsonParser<ImmutableMap<K, V>> {
    private final @Nonnull JacksonJsonParser<K> mKeyParser;
    private final @Nonnull JacksonJsonParser<V> mValueParser;
    private final @Nonnull ServiceTypesProxy mServiceTypesProxy;

    /**
     * Private constructor
     */
    private MapParser(final @Nonnull JacksonJsonParser<K> keyParser,
            final @Nonnull JacksonJsonParser<V> valueParser,
            final @Nonnull ServiceTypesProxy serviceTypesProxy) {
        mKeyParser = Preconditions.checkNotNull(keyParser, "keyParser");
        mValueParser = Preconditions.checkNotNull(valueParser, "valueParser");
        mServiceTypesProxy = Preconditions.checkNotNull(serviceTypesProxy, "serviceTypesProxy");
    }

    /**
     * Creates a newParser.
     *
     * @return the newParser
     */
    public static <T, U> MapParser<T, U> newParser(final JacksonJsonParser<T> keyParser, final JacksonJsonParser<U> valueParser) {
        return new MapParser<T, U>(keyParser, valueParser, ServiceTypesProxy.getInstance());
    }

    @Nonnull
    @Override
    public ImmutableMap<K, V> parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        Preconditions.checkNotNull(parser, "parser");
        // The cursor must be on START_OBJECT; the loop's first nextToken() moves past it.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

        final Map<K, V> entries = new LinkedHashMap<>();

        for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
            // Non-FIELD_NAME tokens are ignored. The value parser must leave the cursor on the
            // value's last token so that the next token is a field name or END_OBJECT.
            if (token == JsonToken.FIELD_NAME) {
                try {
                    // The key parser runs with the cursor on the FIELD_NAME token.
                    final K key;
                    try {
                        key = mKeyParser.parse(parser);
                    } catch (final JsonContractException e) {
                        // Skip this entry's value so the cursor ends on its last token.
                        parser.nextToken();
                        parser.skipChildren();
                        throw e;
                    }
                    // This moves the cursor onto the value before the null check and before value
                    // parsing.
                    parser.nextToken();
                    // JSON null values are dropped without logging. In that case the parsed key is
                    // discarded.
                    if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        entries.put(key, mValueParser.parse(parser));
                    }
                } catch (final JsonContractException e) {
                    parser.skipChildren();
                    // A contract failure in either the key or the value drops only this entry.
                    // Parse and I/O errors still abort the map.
                    mServiceTypesProxy.exception(e, "Encountered JsonContractException parsing map entry; will drop from the map");
                }
            }
        }

        // A repeated key, from a repeated field name or from the key parser mapping two names to
        // the same key, keeps the last value.
        return ImmutableMap.copyOf(entries);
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
    public ImmutableMap<K, V> parse(@Nonnull JsonNode node) throws IOException, JsonParseException, JsonContractException {
        Preconditions.checkNotNull(node, "node");

        // A non-object node fails the whole parse, not just one entry.
        if (!node.isObject()) {
            throw new JsonContractException("Can't parse a non-object type into a map");
        }

        final Map<K, V> entries = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> entry = it.next();
            // In this path the key parser receives the field name as a TextNode, not a parser
            // positioned on FIELD_NAME.
            final TextNode textNode = new TextNode(entry.getKey());
            final JsonNode jsonNode = entry.getValue();
            // Null values are skipped before either parser runs, so their keys are never parsed or
            // reported.
            if (!jsonNode.isNull()) {
                try {
                    entries.put(mKeyParser.parse(textNode), mValueParser.parse(jsonNode));
                } catch (final JsonContractException e) {
                    mServiceTypesProxy.exception(e, "Encountered JsonContractException parsing map entry; will drop from the map");
                }
            }
        }
        // If the key parser maps two distinct field names to the same key, the last value is kept.
        return ImmutableMap.copyOf(entries);
    }
}
