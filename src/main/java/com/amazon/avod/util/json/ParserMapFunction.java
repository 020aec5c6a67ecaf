package com.amazon.avod.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A {@link ParserMapFunction} maps a {@link JsonNode} to a {@link JacksonJsonParser} able to parse it,
 * by matching the values of a set of registered fields. It supports concurrent access from multiple threads.
 *
 * All parser map functions are built using a {@link Builder}.
 */
public interface ParserMapFunction<T> {
    /**
     * Allows matching JsonNodes to parsers.
     * @param objectMapper The ObjectMapper supplied to the created JacksonJsonParserBase instances
     * @param node The node containing data to be mapped.
     * @return The parser matching the given node
     * @throws JsonContractException if no match can be found, or resolution fails due to some other contract breach.
     */
    @Nonnull
    JacksonJsonParser<? extends T> apply(@Nonnull ObjectMapper objectMapper, @Nonnull JsonNode node) throws JsonContractException;

    /**
     * {@link Builder} for {@link ParserMapFunction}.
     */
    public static class Builder<T, P extends JacksonJsonParser<? extends T>> {

        /**
         * Maps each parser class to its required field/value pairs. Registering a class again
         * merges fields into its existing map. Repeating a field for the same class keeps the last
         * value.
         */
        private final Map<Class<P>, Map<String, String>> mParserClassMap = Maps.newHashMap();
        /**
         * This is the union of field names across all registered classes. Every lookup builds its
         * key from all of them, not only from the fields of one class.
         */
        private final Set<String>                   mFieldNameSet   = Sets.newHashSet();

        /**
         * Build a ParserMapFunction builder
         *
         * Example:
         *
         * {@code
         * ParserMapFunction<ContentType> jsonNodeToParserMapper =
         *         ParserMapFunction.Builder.<ContentType>newBuilder()
         *           .addMatch(SpisodeParser.class, "required", "field", "parser", "parser", "params")
         *           .addMatch(SpisodeParser.class, "required2", "field2")
         *           .addMatch(MovieParser.class, "op1", "opt1.op2", "op3", "op3.op4")
         *          .build();
         * }
         *
         * @return Returns a Builder for ParserMapFunction construction.
         */
        public static <T> Builder<T, JacksonJsonParser<? extends T>> newBuilder() {
            return new Builder<T, JacksonJsonParser<? extends T>>();
        }

        /**
         * Adds a match for a single field name, and value: e.g. "field"="value" -> ParserMapFunction
         *
         * @return Returns the Builder with added match data.
         */
        @SuppressWarnings("unchecked")
        public Builder<T, P> addMatch(@Nonnull final Class<? extends JacksonJsonParserBase<? extends T>> clazz, @Nonnull final String fieldName,
                @Nonnull final String fieldValue) {
            mFieldNameSet.add(fieldName);
            if (!mParserClassMap.containsKey(clazz)) {
                // The cast goes through Class<?> because the two generic Class types are not
                // directly convertible. It is unchecked.
                mParserClassMap.put((Class<P>) (Class<?>) clazz, Maps.<String, String>newHashMap());
            }
            mParserClassMap.get(clazz).put(fieldName, fieldValue);
            return this;
        }

        /**
         * Adds a match for a multiple fields. Successive calls to this method also register the specified
         * field as belonging to the set of field names in the {@link Builder}.
         *
         * The order in which fields are specified does not affect the outcome, they are matched per an iterator
         * that applies the same field order for every key request.
         *
         * @param clazz The class of the {@link JacksonJsonParserBase} being registered.
         * @param fieldName 1st field to register
         * @param fieldValue value of 1st field to register
         * @param altNameAndValue a pair of <key, value> alternate field name, value
         * @return Returns the {@link Builder} with added match data.
         */
        public Builder<T, P> addMatch(@Nonnull final Class<? extends JacksonJsonParserBase<? extends T>> clazz, @Nonnull final String fieldName,
                @Nonnull final String fieldValue, @Nonnull final String... altNameAndValue) {
            // Odd-length varargs are rejected before anything is registered. For example, ("b",
            // "2", "c") fails the whole call.
            Preconditions.checkArgument(altNameAndValue.length % 2 == 0, "additionalFields must be of even length; ");
            addMatch(clazz, fieldName, fieldValue);
            for (int i = 0; i < altNameAndValue.length; i += 2) {
                // altNameAndValue is read in pairs: name at i, value at i + 1.
                addMatch(clazz, altNameAndValue[i], altNameAndValue[i + 1]);
            }
            return this;
        }

        /**
         * Builds a map based ParserMapFunction from a set of field matches
         *
         * @return a map based function for mapping a Json node to a JacksonJsonParser
         */
        public ParserMapFunction<T> build() {
            // Copying the field names means that later addMatch() calls on this builder don't
            // affect a function already built.
            MatchKeyFactory keyfactory = new MatchKeyFactory(ImmutableSet.copyOf(mFieldNameSet));
            ImmutableMap.Builder<String, Class<P>> builder = ImmutableMap.builder();

            // Build a map of field-match-set -> parser class
            for (Map.Entry<Class<P>, Map<String, String>> entry : mParserClassMap.entrySet()) {
                // Two classes registered with identical field/value sets produce the same key. The
                // ImmutableMap build below then throws IllegalArgumentException.
                builder.put(keyfactory.forMap(entry.getValue()), entry.getKey());
            }

            // Build a ParserMapFunction from the class map
            return new ParserMapFunctionImpl<T, P>(builder.build(), keyfactory);
        }

        /**
         * A {@link MatchKeyFactory} builds a key in a canonical form from either:
         *
         * - JSON data
         * - Map data
         *
         * The purpose of this key is to identify a pre-registered matching parser for a given json node.
         * The key is composed of the key-value pairs formed from specific field names and values in the data supplied.
         * In order to be thread safe, a thread local StringBuilder is used to build the key.
         */
        @ThreadSafe
        private static class MatchKeyFactory {

            private static final String                   FIELD_SEPARATOR          = "&";
            private static final String                   FIELD_VALUE_SEPARATOR    = "=";
            /**
             * Builds the actual key corresponding to the field values found in the json, or passed in via a {@link Map}.
             * A thread local builder is reused for every key built on the same thread.
             */
            private final ThreadLocal<StringBuilder>      mBuilder                 = new ThreadLocal<StringBuilder>() {
                                                                                       @Override
                                                                                       protected StringBuilder initialValue() {
                                                                                           return new StringBuilder();
                                                                                       }
                                                                                   };

            private final ImmutableSet<String>            mFieldNameSet;

            /**
             * Creates a {@link MatchKeyFactory} with a fixed set of field names that will be expected in any field
             * data to be matched.
             *
             * @param fieldNameSet The set of field names that will be matched against.
             */
            public MatchKeyFactory(@Nonnull final ImmutableSet<String> fieldNameSet) {
                // This set's iteration order fixes the field order in every key. Because forMap()
                // and forJsonNode() both use it, registration order never matters. For example,
                // with fields (type, kind), both sources produce "type=movie&kind=x".
                mFieldNameSet = fieldNameSet;
            }

            /* === Append following a valid JSON value or map value from Map or Json Field === */

            private void appendField(@Nonnull final String fieldName, @Nonnull final String fieldValue) {
                // Each thread has one StringBuilder per factory. It is shared across calls, so
                // every key build must reset it first.
                final StringBuilder builder = mBuilder.get();

                // The separator goes only between pairs, giving "a=1&b=2" with no leading "&".
                if (builder.length() > 0) {
                    builder.append(FIELD_SEPARATOR);
                }

                builder.append(fieldName).append(FIELD_VALUE_SEPARATOR).append(fieldValue);
            }

            private void tryAppendField(@Nonnull final String fieldName, @Nonnull final JsonNode jsonNode) throws JsonContractException {

                // Try and access the key in the json
                if (jsonNode.has(fieldName)) {
                    final JsonNode fieldValue = jsonNode.get(fieldName);
                    // Objects and arrays are rejected. Value nodes are compared as text, so the
                    // number 1 and the string "1" both give "1", and JSON null gives "null".
                    if (!fieldValue.isValueNode()) {
                        throw new JsonContractException(String.format("field name %s doesn't match to value (is referring to nested object/array)",
                                fieldName));
                    }
                    appendField(fieldName, fieldValue.asText());
                }
            }

            private void tryAppendField(@Nonnull final String fieldName, @Nonnull final Map<String, String> data) {
                // Try and access the key in the map (and insure that the value is valid)
                final String value = data.get(fieldName);
                // A missing or null map value adds nothing, matching how an absent JSON field is
                // treated.
                if (value != null) {
                    appendField(fieldName, value);
                }
            }

            /* === Match key factories === */

            @Nonnull
            public String forJsonNode(@Nonnull final JsonNode node) throws JsonContractException {
                // Resetting is required because the builder is reused per thread. Without it, keys
                // would accumulate text from earlier calls, and appendField() would add a leading
                // separator.
                mBuilder.get().setLength(0);
                for (Iterator<String> fieldNameIt = mFieldNameSet.iterator(); fieldNameIt.hasNext();) {
                    tryAppendField(fieldNameIt.next(), node);
                }
                // toString() copies the contents, so the returned key is unaffected by the next
                // reuse of the builder.
                return mBuilder.get().toString().intern();
            }

            @Nonnull
            public String forMap(@Nonnull final Map<String, String> data) {
                mBuilder.get().setLength(0);
                for (Iterator<String> fieldNameIt = mFieldNameSet.iterator(); fieldNameIt.hasNext();) {
                    tryAppendField(fieldNameIt.next(), data);
                }
                return mBuilder.get().toString().intern();
            }
        }

        /**
         * Actual implementation of {@link ParserMapFunction} that supports lazy initialization for
         * constructing {@link ObjectMapper}-specific {@link Supplier} for parser creation.
         */
        @ThreadSafe
        private static class ParserMapFunctionImpl<T, P extends JacksonJsonParser<? extends T>> implements ParserMapFunction<T> {
            /**
             * This stays null until the first apply(). After that it holds suppliers bound to a
             * single ObjectMapper.
             */
            private final AtomicReference<ImmutableMap<String, Supplier<P>>> mParserMap;
            private final ImmutableMap<String, Class<P>> mParserClassMap;
            private final MatchKeyFactory mMatchKeyFactory;

            /**
             * Creates the mapper with a known set of classes to invoke to instantiate parser instances that
             * can be used to resolve individual {@link JsonNode}s.
             *
             * @param parserClassMap A map of match key -> {@link JacksonJsonParser} classes.
             *                       The classes must derive from {@link JacksonJsonParserBase}.
             * @param matchKeyFactory The {@link MatchKeyFactory} used to construct match keys for looking up
             *                        target classes that can parse a given {@link JsonNode}.
             */
            private ParserMapFunctionImpl(@Nonnull final ImmutableMap<String, Class<P>> parserClassMap,
                    @Nonnull final MatchKeyFactory matchKeyFactory) {
                mParserClassMap = parserClassMap;
                mParserMap = new AtomicReference<>();
                mMatchKeyFactory = matchKeyFactory;
            }

            /**
             * Transforms the {@link JacksonJsonParserBase} class mapping into a {@link Supplier} for each so that it can
             * construct new instances as needed.
             *
             * @param parserClassMap The map of match key to {@link JacksonJsonParserBase} class.
             * @return The supplier map
             */
            private ImmutableMap<String, Supplier<P>> transform(@Nonnull ObjectMapper objectMapper, @Nonnull final Map<String, Class<P>> parserClassMap) {
                ImmutableMap.Builder<String, Supplier<P>> builder = ImmutableMap.builder();

                for (Map.Entry<String, Class<P>> entry : parserClassMap.entrySet()) {
                    builder.put(entry.getKey(), JacksonJsonParserBase.supplierFor(objectMapper, entry.getValue()));
                }

                return builder.build();
            }

            /**
             * Looks up the parser registered for the field values found in the given node.
             */
            @Override
            @Nonnull
            public JacksonJsonParser<? extends T> apply(@Nonnull final ObjectMapper objectMapper, @Nonnull final JsonNode node)
                    throws JsonContractException {
                // The supplier map is built lazily on first use, with the first ObjectMapper passed in.
                if (mParserMap.get() == null) {
                    // Only the first compareAndSet wins. Racing first callers may each build a
                    // map, but the extras are discarded. Later calls with a different ObjectMapper
                    // still use suppliers bound to the winning mapper.
                    mParserMap.compareAndSet(null, transform(objectMapper, mParserClassMap));
                }

                // This can throw JsonContractException when a known field in the node holds an
                // object or array.
                final String matchKey = mMatchKeyFactory.forJsonNode(node);
                // Insure that at least 1 match was found
                final Supplier<P> mapper = mParserMap.get().get(matchKey);
                // This is reached when no class was registered for exactly this combination of
                // field values.
                if (mapper == null) {
                    throw new JsonContractException(String.format("could not find parser match for %s", matchKey));
                }

                // Return the newly constructed parser.
                return mapper.get();
            }
       }
   }
}
