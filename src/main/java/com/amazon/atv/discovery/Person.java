/*
 * Models a person item (name, id, and an optional biography, roles and image on top of the shared
 * Item fields) and reads it from JSON. Parser has two public entry points, one over a streaming
 * JsonParser and one over a JsonNode tree. Each wraps a private parseInternal in a trace span.
 * Both parseInternal variants fill a mutable Builder field by field, report and skip any field
 * that breaks its contract, and then check the required fields before calling build. The Person
 * constructor copies the builder, rejecting a null name or id and turning the nullable fields into
 * Optionals.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A representation of a person.
 */
public class Person extends Item {

    /**
     * Name of the person.
     */
    public final String name;

    /**
     * Id of the person.
     */
    public final String id;

    /**
     * Some biographical information about the person.
     */
    public final Optional<Biography> biography;

    /**
     * Roles of the person.
     */
    public final Optional<ImmutableList<Role>> roles;

    /**
     * An image of the person.
     */
    public final Optional<String> image;

    /**
     * The super call copies the shared Item fields first. name and id must be non-null or
     * Preconditions throws NullPointerException. The other three fields become Optional.absent()
     * when the builder left them null; for example, JSON "roles": null yields roles equal to
     * Optional.absent().
     */
    private Person(final Person.Builder builder) {
        super(builder);
        name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        biography = Optional.fromNullable(builder.biography);
        roles = Optional.fromNullable(builder.roles);
        image = Optional.fromNullable(builder.image);
    }

    /**
     * Returns true at once for the same instance. Otherwise the argument must be a Person
     * (subclasses pass the instanceof check), the Item fields must agree through super.equals, and
     * every Person field must match, with Optionals compared by content.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Person)) {
            return false;
        }

        final Person other = (Person) obj;

        return super.equals(obj)
                && Objects.equal(name, other.name)
                && Objects.equal(id, other.id)
                && Objects.equal(biography, other.biography)
                && Objects.equal(roles, other.roles)
                && Objects.equal(image, other.image);
    }

    /**
     * Hashes exactly the fields that equals compares, plus the Item hash, so equal Persons produce
     * equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                name,
                id,
                biography,
                roles,
                image);
    }

    /**
     * Lists only Person's own fields; the inherited Item fields are not included in the output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("id", id)
                .add("biography", biography)
                .add("roles", roles)
                .add("image", image)
                .toString();
    }

    /**
     * A mutable holder whose public fields the parser assigns directly; the inherited Item.Builder
     * supplies type, version, metadata, analytics and debugAttributes. Not meant for sharing
     * across threads. build() throws NullPointerException if name or id is still null.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Item.Builder {

        public String name;
        public String id;
        public Biography biography;
        public ImmutableList<Role> roles;
        public String image;

        public Person build() {
            return new Person(this);
        }
    }

    /**
     * Parser for Person.
     */
    public static class Parser extends JacksonJsonParserBase<Person> {

        private final EnumParser<ItemType> mItemTypeParser;
        /**
         * Parses "metadata" as a map whose keys and values both go through the shared string
         * parser.
         */
        private final MapParser<String, String> mStringMapParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Biography.Parser mBiographyParser;
        /**
         * Parses "roles" as a list in which each element is read by an enum parser for Role.
         */
        private final ListParser<Role> mRoleListParser;

        /**
         * Create a new instance of a parser for Person.
         *
         * @param objectMapper An instantiated Jackson {@link ObjectMapper} used for parsing
         *                     raw Json strings into a {@link JsonNode} tree.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The nested Biography and Analytics parsers receive the same ObjectMapper. The string
            // parser and both sides of the string map use the shared StringParser.INSTANCE.
            super(objectMapper);
            mBiographyParser = new Biography.Parser(objectMapper);
            mRoleListParser = ListParser.newParser(EnumParser.newParser(Role.class));
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Person parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final Person.Builder builder = new Person.Builder();

            // Precondition: the caller must already have moved jp onto this object's START_OBJECT.
            // The check rejects any other current token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken currentToken = jp.nextToken();
            // Runs until the token leaves this object at its matching END_OBJECT. Each pass
            // handles one field, and the nextToken at the bottom moves on to the next field name.
            while (JsonValidator.isInsideObject(currentToken)) {

                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name onto its value, so each sub-parser below starts on
                    // the value token.
                    jp.nextToken();

                    final JsonToken value = jp.getCurrentToken();

                    try {
                        // A JSON null leaves the builder field null without calling a parser. The
                        // required-field checks after the loop decide whether that null is
                        // acceptable.
                        switch (fieldName) {
                            case "type":
                                builder.type = JsonToken.VALUE_NULL == value ? null : mItemTypeParser.parse(jp);
                                break;
                            case "version":
                                // version is a primitive field and cannot hold null. The exception
                                // thrown here is caught below, reported, and parsing continues
                                // with the next field.
                                if (JsonToken.VALUE_NULL == value) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "metadata":
                                builder.metadata = JsonToken.VALUE_NULL == value ? null : mStringMapParser.parse(jp);
                                break;
                            case "analytics":
                                builder.analytics = JsonToken.VALUE_NULL == value ? null : mAnalyticsParser.parse(jp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = JsonToken.VALUE_NULL == value ? null : mStringParser.parse(jp);
                                break;
                            case "name":
                                builder.name = JsonToken.VALUE_NULL == value ? null : mStringParser.parse(jp);
                                break;
                            case "id":
                                builder.id = JsonToken.VALUE_NULL == value ? null : mStringParser.parse(jp);
                                break;
                            case "biography":
                                builder.biography = JsonToken.VALUE_NULL == value ? null : mBiographyParser.parse(jp);
                                break;
                            case "roles":
                                builder.roles = JsonToken.VALUE_NULL == value ? null : mRoleListParser.parse(jp);
                                break;
                            case "image":
                                builder.image = JsonToken.VALUE_NULL == value ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // Unknown field: skipChildren jumps past a nested object or array
                                // value, so the next nextToken lands on the following field name.
                                // Scalar values need no skip.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // If the failure left jp still on a value's opening brace or bracket, this
                        // skips that value so the loop resumes at the next field. The error is
                        // then reported and the field stays unset.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Person so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                currentToken = jp.nextToken();
            }

            // Required fields are checked only after the whole object has been read, so a required
            // field that failed above and was only reported is caught here. For example,
            // {"type":…, "version":1, "id":"p1"} reaches the name check with a null name.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");

            return builder.build();
        }

        @Nonnull
        private Person parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Person");

            final Person.Builder builder = new Person.Builder();

            // Tree form of the same field switch. The node is already fully built, so unknown
            // fields are simply ignored and a failed field needs no skipping.
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {

                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "type":
                            builder.type = fieldNode.isNull() ? null : mItemTypeParser.parse(fieldNode);
                            break;
                        case "version":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "metadata":
                            builder.metadata = fieldNode.isNull() ? null : mStringMapParser.parse(fieldNode);
                            break;
                        case "analytics":
                            builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "name":
                            builder.name = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "id":
                            builder.id = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "biography":
                            builder.biography = fieldNode.isNull() ? null : mBiographyParser.parse(fieldNode);
                            break;
                        case "roles":
                            builder.roles = fieldNode.isNull() ? null : mRoleListParser.parse(fieldNode);
                            break;
                        case "image":
                            builder.image = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Same recovery as the streaming path: report the error and keep reading the
                    // remaining fields.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Person so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same required-field checks as the streaming path, applied after every field has
            // been visited.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");

            return builder.build();
        }

        @Override
        @Nonnull
        public Person parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // Opens a trace span labelled "Person:Parse" and closes it in finally, so the span
            // ends whether parsing returns or throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object blackBox = proxy.beginTrace("Person:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(blackBox);
            }
        }

        /**
         * Deserializes an Person instance.
         *
         * @return a non-null instance of Person.
         * @throws IOException           if there is a fatal I/O error.
         * @throws JsonContractException if the data is malformed.
         */
        @Override
        @Nonnull
        public Person parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Same tracing as the streaming overload, under the separate label "Person:ParseTree"
            // so the two input paths can be told apart.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object blackBox = proxy.beginTrace("Person:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(blackBox);
            }
        }
    }
}
