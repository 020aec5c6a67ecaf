/*
 * Holds an accessibility fragment whose only own field is an optional title string, alongside
 * version and validUntil set through the inherited builder, and parses it from JSON. Parser fills
 * a Builder from either a streaming JsonParser or a JsonNode tree, and logs and skips any field
 * whose parse throws JsonContractException. It then insists that version was set before building.
 * Each public parse call wraps the work in a trace.
 */
package com.amazon.atv.title.v1.fragment.accessibility.v1;

import com.amazon.atv.title.v1.AccessibilityFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * title is absent when the key was missing, was JSON null, or failed to parse.
 */
public class AccessibilityFragmentV1 extends AccessibilityFragment {
    public final Optional<String> title;

    private AccessibilityFragmentV1(AccessibilityFragmentV1.Builder builder) {
        super(builder);
        this.title = Optional.fromNullable(builder.title);
    }

    @Override
    public boolean equals(Object __obj) {
        if (__obj == this) {
            return true;
        } else if (!(__obj instanceof AccessibilityFragmentV1)) {
            return false;
        } else {
            AccessibilityFragmentV1 other = (AccessibilityFragmentV1)__obj;
            // Superclass equality is checked first; after that only title is compared.
            return !super.equals(__obj) ? false : Objects.equal(this.title, other.title);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[]{super.hashCode(), this.title});
    }

    @Override
    public String toString() {
        // Prints title only; version and validUntil are left out.
        return MoreObjects.toStringHelper(this).add("title", this.title).toString();
    }

    /**
     * The fields are public, mutable and unchecked, parsers overwrite them as keys arrive, and
     * each build call makes a new object from the current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends AccessibilityFragment.Builder {
        public String title;

        public AccessibilityFragmentV1 build() {
            return new AccessibilityFragmentV1(this);
        }
    }

    /**
     * All three sub-parser fields point at the same StringParser singleton, so version, title and
     * validUntil are each read as plain strings.
     */
    public static class Parser extends JacksonJsonParserBase<AccessibilityFragmentV1> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull ObjectMapper __objectMapper) {
            super(__objectMapper);
        }

        /**
         * Streaming path: it must start on START_OBJECT and leaves the stream on the object's
         * closing token. Fields may appear in any order and may repeat, with the last occurrence
         * winning, and a JSON null resets a field to null.
         */
        @Nonnull
        private AccessibilityFragmentV1 parseInternal(@Nonnull JsonParser __parser) throws IOException, JsonParseException, JsonContractException {
            AccessibilityFragmentV1.Builder __result = new AccessibilityFragmentV1.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, __parser.getCurrentToken(), __parser);

            for(JsonToken __token = __parser.nextToken(); JsonValidator.isInsideObject(__token); __token = __parser.nextToken()) {
                if (__token == JsonToken.FIELD_NAME) {
                    String __propertyName = __parser.getCurrentName();
                    __parser.nextToken();
                    JsonToken __fieldValueToken = __parser.getCurrentToken();

                    try {
						switch(__propertyName) {
                        case "version":
							 __result.version = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mFragmentVersionParser.parse(__parser);
							 break;
                        case "title":
							 __result.title = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(__parser);
							 break;
                        case "validUntil":
							 __result.validUntil = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mValidUntilTimestampParser.parse(__parser);
							 break;
                        default:
							// Unrecognised keys are skipped, including any nested object or array
							// under them.
							__parser.skipChildren();	
                        }
                    } catch (JsonContractException e) {
                    // Only JsonContractException is absorbed, and the field keeps its earlier
                    // value; a failed version still trips the check after the loop.
                    __parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, __propertyName + " failed to parse when parsing AccessibilityFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            }

            // version is required. A missing key, a JSON null and a failed parse all leave it null
            // here, and checkNotNull then rejects the whole fragment. For example, {"title":"x"}
            // fails, while {"version":"1"} builds with title absent.
            JsonParsingUtils.checkNotNull(__result.version, this, "version");
            return __result.build();
        }

        /**
         * Tree path with the same rules, except there is no default branch, so unknown keys are
         * ignored without logging.
         */
        @Nonnull
        private AccessibilityFragmentV1 parseInternal(@Nonnull JsonNode __node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(__node, "AccessibilityFragmentV1");
            AccessibilityFragmentV1.Builder __result = new AccessibilityFragmentV1.Builder();
            Iterator<String> __nodeFieldNameIter = __node.fieldNames();

            while(__nodeFieldNameIter.hasNext()) {
                String __propertyName = __nodeFieldNameIter.next();
                JsonNode __fieldNode = __node.get(__propertyName);

                try {
					switch(__propertyName) {
                        case "version":
							__result.version = __fieldNode.isNull() ? null : this.mFragmentVersionParser.parse(__fieldNode);
							break;
                        case "title":
							__result.title = __fieldNode.isNull() ? null : this.mStringParser.parse(__fieldNode);
							break;
                        case "validUntil":
							__result.validUntil = __fieldNode.isNull() ? null : this.mValidUntilTimestampParser.parse(__fieldNode);
						}
                    } catch (JsonContractException e) {
					// Unlike the streaming catch, no skipChildren is needed, because no stream
					// position depends on the failed field.
					ServiceTypesProxy.getInstance().exception(e, __propertyName + " failed to parse when parsing AccessibilityFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-version check as the streaming path, so both paths reject a fragment
            // that has no version.
            JsonParsingUtils.checkNotNull(__result.version, this, "version");
            return __result.build();
        }

        /**
         * endTrace runs in finally, which closes the trace even when parsing throws, including
         * when the version check fails.
         */
        @Override
        @Nonnull
        public AccessibilityFragmentV1 parse(@Nonnull JsonParser __parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object __beginTrace = proxy.beginTrace("AccessibilityFragmentV1:Parse");

            AccessibilityFragmentV1 result;
            try {
                result = this.parseInternal(__parser);
            } finally {
                proxy.endTrace(__beginTrace);
            }

            return result;
        }

        /**
         * Tree-path counterpart, with its own trace label.
         */
        @Override
        @Nonnull
        public AccessibilityFragmentV1 parse(@Nonnull JsonNode __node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object __beginTrace = proxy.beginTrace("AccessibilityFragmentV1:ParseTree");

            AccessibilityFragmentV1 result;
            try {
                result = this.parseInternal(__node);
            } finally {
                proxy.endTrace(__beginTrace);
            }

            return result;
        }
    }
}
