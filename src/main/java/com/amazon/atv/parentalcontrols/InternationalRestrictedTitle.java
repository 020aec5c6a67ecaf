/*
 * Holds one restricted title as an immutable value and builds it from JSON. The nested Parser
 * reads either a streaming JsonParser or a JsonNode tree, fills a mutable Builder key by key,
 * checks that identifier was set, and calls build(). The constructor wraps restrictions and
 * artwork in Guava Optional and requires identifier. Both parse entry points open a
 * ServiceTypesProxy trace and close it in a finally block, so a thrown exception still ends the
 * trace.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class InternationalRestrictedTitle {
    /**
     * Absent both when the key was missing and when it was JSON null; after parsing, the two cases
     * can no longer be told apart.
     */
    @Nonnull
    public final Optional<ImmutableList<TitleRestriction>> restrictions;
    @Nonnull
    public final Optional<ArtworkDecoration> artwork;
    /**
     * The only required field: the constructor throws NullPointerException if the builder left it
     * null.
     */
    @Nonnull
    public final String identifier;

    /**
     * Reads the builder's values at call time, so later changes to the builder do not reach this
     * instance; the list and decoration references are shared, not copied.
     */
    private InternationalRestrictedTitle(@Nonnull final InternationalRestrictedTitle.Builder builder) {
        this.restrictions = Optional.fromNullable(builder.restrictions);
        this.artwork = Optional.fromNullable(builder.artwork);
        this.identifier = Preconditions.checkNotNull(builder.identifier, "Unexpected null field: identifier");
    }

    /**
     * Compares all three fields by value; two Optional wrappers are equal when both are absent or
     * both hold equal contents.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof InternationalRestrictedTitle)) {
            return false;
        }
        final InternationalRestrictedTitle other = (InternationalRestrictedTitle)obj;
        return Objects.equal(restrictions, other.restrictions) &&
               Objects.equal(artwork, other.artwork) &&
               Objects.equal(identifier, other.identifier);
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(restrictions, artwork, identifier);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("restrictions", restrictions)
            .add("artwork", artwork)
            .add("identifier", identifier)
            .toString();
    }

    /**
     * Mutable holder that the parser fills one field at a time. All fields start null, and build()
     * may be called more than once, each call giving a new instance from the values at that
     * moment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        @Nullable
        public ImmutableList<TitleRestriction> restrictions;
        @Nullable
        public ArtworkDecoration artwork;
        @Nullable
        public String identifier;

        public Builder() {
        }

        @Nonnull
        public InternationalRestrictedTitle build() {
            return new InternationalRestrictedTitle(this);
        }
    }

    /**
     * Creates its child parsers once, from the same ObjectMapper, and reuses them for every parse
     * call.
     */
    public static class Parser extends JacksonJsonParserBase<InternationalRestrictedTitle> {
        private final ListParser<TitleRestriction> mtitleRestrictionsListParser;
        private final ArtworkDecoration.Parser mArtworkDecorationParser;
        private final SimpleParsers.StringParser midentifierParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mtitleRestrictionsListParser = ListParser.newParser(new TitleRestriction.Parser(objectMapper));
            this.mArtworkDecorationParser = new ArtworkDecoration.Parser(objectMapper);
            this.midentifierParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point: the parser must already sit on the object's START_OBJECT token.
         * The ":Parse" trace label tells this path apart from the ":ParseTree" tree path.
         */
        @Override
        @Nonnull
        public InternationalRestrictedTitle parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object token = serviceTypesProxy.beginTrace(InternationalRestrictedTitle.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public InternationalRestrictedTitle parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object token = serviceTypesProxy.beginTrace(InternationalRestrictedTitle.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        /**
         * Walks the tokens of one object. Example: for
         * {"identifier":"t1","artwork":null,"extra":[1,2]} the loop sets identifier to "t1",
         * leaves artwork null so it ends as an absent Optional, and skips the extra array. It
         * never sees restrictions, so that field also ends absent.
         */
        @Nonnull
        private InternationalRestrictedTitle parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final InternationalRestrictedTitle.Builder buildObj = new InternationalRestrictedTitle.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Moves past START_OBJECT; the loop then runs until it reaches the token that closes
            // the object.
            JsonToken parserToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(parserToken)) {
                if (parserToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();

                    // Advances from the field name to its value, so each child parser starts on
                    // the value's first token.
                    parserToken = jsonParser.nextToken();
                    final JsonToken fieldToken = jsonParser.getCurrentToken();
                    // A field that fails to parse is reported and skipped so the remaining fields still get parsed.
                    try {
                        switch (fieldName) {
                            case "restrictions":
                                buildObj.restrictions = fieldToken == JsonToken.VALUE_NULL ? null : mtitleRestrictionsListParser.parse(jsonParser);
                                break;
                            case "artwork":
                                buildObj.artwork = fieldToken == JsonToken.VALUE_NULL ? null : mArtworkDecorationParser.parse(jsonParser);
                                break;
                            case "identifier":
                                buildObj.identifier = fieldToken == JsonToken.VALUE_NULL ? null : midentifierParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown keys are skipped. skipChildren jumps over a nested
                                // object or array and leaves a scalar in place, so the nextToken
                                // below lands on the following field.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // After a failure, this skips the remaining contents when the current
                        // token still opens an object or array, so the loop resumes at the next
                        // field.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " +
                            InternationalRestrictedTitle.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Advances to the next field name or to the token that closes the object.
                parserToken = jsonParser.nextToken();
            }

            // Runs before build(), whose constructor would otherwise throw NullPointerException
            // for a missing or null identifier.
            JsonParsingUtils.checkNotNull(buildObj.identifier, this, "identifier");

            return buildObj.build();
        }

        /**
         * Tree path: visits each key of an already parsed node. Keys other than the three known
         * ones fall through the switch and are ignored; nothing needs skipping because the tree is
         * already built.
         */
        @Nonnull
        private InternationalRestrictedTitle parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "InternationalRestrictedTitle");

            final InternationalRestrictedTitle.Builder buildObj = new InternationalRestrictedTitle.Builder();

            for (final Iterator<String> fields = jsonNode.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                // A field that fails to parse is reported and skipped so the remaining fields still get parsed.
                try {
                    switch (fieldName) {
                        case "restrictions":
                            buildObj.restrictions = fieldValue.isNull() ? null : mtitleRestrictionsListParser.parse(fieldValue);
                            break;
                        case "artwork":
                            buildObj.artwork = fieldValue.isNull() ? null : mArtworkDecorationParser.parse(fieldValue);
                            break;
                        case "identifier":
                            buildObj.identifier = fieldValue.isNull() ? null : midentifierParser.parse(fieldValue);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " +
                            InternationalRestrictedTitle.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required identifier check as the streaming path, done before build().
            JsonParsingUtils.checkNotNull(buildObj.identifier, this, "identifier");

            return buildObj.build();
        }
    }
}
