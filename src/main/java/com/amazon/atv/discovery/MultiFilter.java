/*
 * Holds a filter that adds a list of filter values and an optional selection type to the fields it
 * inherits, and reads it from JSON. Both parse entry points open a trace on ServiceTypesProxy,
 * create a new Builder and pass it to the matching parseInternal. That method fills the builder
 * one field at a time, runs the required-field checks and then calls build. The builder's public
 * fields are the only state shared between parsing and construction, so build comes only after
 * every key has been read. Streaming input arrives as a JsonParser positioned on the object's
 * opening brace, and tree input as a JsonNode that has already been read.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import javax.annotation.concurrent.NotThreadSafe;

public class MultiFilter extends Filter {
    public final Optional<SelectionType> selection;
    public final ImmutableList<FilterValue> filterValueList;

    /**
     * Reads the builder once. A null selection becomes Optional.absent(), while a null
     * filterValueList makes Guava's Preconditions throw NullPointerException, so the list is
     * required even when a caller builds without the parser.
     */
    private MultiFilter(final MultiFilter.Builder builder) {
    	super (builder);
        this.selection = Optional.fromNullable(builder.selection);
        this.filterValueList = Preconditions.checkNotNull(builder.filterValueList, "Unexpected null field: filterValueList");
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        }
        if(!(obj instanceof MultiFilter)) {
            return false;
        }
        MultiFilter other = (MultiFilter)obj;
        // Inherited state is compared through super.equals first, then the selection Optional and
        // the list by list equality, so all of them must match.
        return super.equals(obj) && Objects.equal(this.selection, other.selection) &&
            Objects.equal(this.filterValueList, other.filterValueList);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the same two fields that equals compares, so equal
        // objects hash alike.
        return Objects.hashCode(super.hashCode(), selection, filterValueList);
    }

    @Override
    public String toString() {
        // Prints only the two fields declared in this class; inherited fields are not added here.
        return MoreObjects.toStringHelper(this)
            .add("selection", selection)
            .add("filterValueList", filterValueList)
            .toString();
    }

	/**
	 * Mutable holder whose public fields the parser writes directly. It has no locking, so each
	 * parse call creates its own builder.
	 */
	@VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Filter.Builder {
        public SelectionType selection;
        public ImmutableList<FilterValue> filterValueList;
 
		public MultiFilter build() {
            return new MultiFilter(this);
        }
    }

    /**
     * Parser for MultiFilter.
     */
    public static class Parser extends JacksonJsonParserBase<MultiFilter> {
    	/**
    	 * Child parsers are built once per Parser and reused for every object it reads; the list
    	 * parser hands each element to a FilterValue.Parser sharing the same ObjectMapper.
    	 */
    	private final ListParser<FilterValue> mFilterValueListParser;
    	private final SimpleParsers.StringParser mStringParser;
    	private final EnumParser<FilterType> mFilterTypeParser;
    	private final EnumParser<SelectionType> mSelectionTypeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        	mFilterValueListParser = ListParser.newParser(new FilterValue.Parser(objectMapper));
        	mStringParser = SimpleParsers.StringParser.INSTANCE;
        	mFilterTypeParser = EnumParser.newParser(FilterType.class);
        	mSelectionTypeParser = EnumParser.newParser(SelectionType.class);
        }

        @Nonnull
        private MultiFilter parseInternal(@Nonnull final JsonParser parser, MultiFilter.Builder builder) throws IOException, JsonParseException, JsonContractException {
            // The caller must leave the parser on START_OBJECT. The loop's first nextToken then
            // lands on the first field name, or on END_OBJECT for an empty object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Read tokens until the end of the object
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start work; the value token is consumed inside the switch, so
                // each pass handles one name-value pair.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();

                    // Now point at the value token
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                	try {
      	            switch (fieldName) {
      	                case "selection":
      	                	// An explicit JSON null clears the field without calling the child
      	                	// parser. A repeated key overwrites the earlier value, so the last
      	                	// occurrence wins.
      	                	builder.selection = (valueToken == JsonToken.VALUE_NULL) ? null : mSelectionTypeParser.parse(parser); 
      	                	break;
      	                case "text":
      	                	builder.text = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser); 
      	                	break;
      	                case "type":
      	                	builder.type = (valueToken == JsonToken.VALUE_NULL) ? null : mFilterTypeParser.parse(parser); 
      	                	break;
      	                case "filterKey":
      	                	builder.filterKey = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser); 
      	                	break;
      	                case "debugAttribute":
      	                	builder.debugAttribute = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser); 
      	                	break;
      	                case "filterValueList":
      	                	builder.filterValueList = (valueToken == JsonToken.VALUE_NULL) ? null : mFilterValueListParser.parse(parser); 
      	                	break;
      	                case "version":
      	                	builder.version = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser); 
      	                	break;
                        default:
                            // Unknown keys are skipped. skipChildren jumps from an opening object
                            // or array token to its matching close and does nothing on a scalar,
                            // so the loop's next nextToken reaches the following field name.
                            parser.skipChildren();
                            break;
      	            }
                	} catch (JsonContractException ex) {
                        // If the failed value still sits on an opening bracket, skipChildren
                        // realigns the stream so the rest of the object can still be read.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing MultiFilter so we may drop this from the response (if field was required). Will try to continue parsing.");
                	}
                }
            }

            // Required fields are checked only after the whole object is consumed. selection and
            // debugAttribute are not checked and may stay null; for example, {"type":null} leaves
            // type null and it fails here.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        @Nonnull
        private MultiFilter parseInternal(@Nonnull final JsonNode node, MultiFilter.Builder builder) throws IOException, JsonContractException {
            // Tree input needs no token bookkeeping, because each value is its own node; unknown
            // keys fall to an empty default, and a failed field leaves nothing to skip.
            JsonParsingUtils.throwIfNotObject(node, "MultiFilter");

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode valueNode = node.get(fieldName);

            	try {
  	            switch (fieldName) {
  	                case "selection":
  	                	builder.selection = valueNode.isNull() ? null : mSelectionTypeParser.parse(valueNode); 
  	                	break;
  	                case "text":
  	                	builder.text = valueNode.isNull() ? null : mStringParser.parse(valueNode); 
  	                	break;
  	                case "type":
  	                	builder.type = valueNode.isNull() ? null : mFilterTypeParser.parse(valueNode); 
  	                	break;
  	                case "filterKey":
  	                	builder.filterKey = valueNode.isNull() ? null : mStringParser.parse(valueNode); 
  	                	break;
  	                case "debugAttribute":
  	                	builder.debugAttribute = valueNode.isNull() ? null : mStringParser.parse(valueNode); 
  	                	break;
  	                case "filterValueList":
  	                	builder.filterValueList = valueNode.isNull() ? null : mFilterValueListParser.parse(valueNode); 
  	                	break;
  	                case "version":
  	                	builder.version = valueNode.isNull() ? null : mStringParser.parse(valueNode); 
  	                	break;
		  	            default:
		                    break;
		            }
            	} catch (JsonContractException ex) {
                    // After logging, the loop moves to the next key. The field keeps whatever it
                    // held before, and the checks below decide whether the object can still be
                    // built.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing MultiFilter so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        @Override
        @Nonnull
        public MultiFilter parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally, so it closes whether parsing returns or throws.
            final Object timer = proxy.beginTrace("MultiFilter:Parse");
            try {
                return parseInternal(parser, new MultiFilter.Builder());
            } finally {
                proxy.endTrace(timer);
            }
        }

        @Override
        @Nonnull
        public MultiFilter parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace name keeps tree parsing distinguishable from streaming parsing.
            final Object timer = proxy.beginTrace("MultiFilter:ParseTree");
            try {
                return parseInternal(node, new MultiFilter.Builder());
            } finally {
                proxy.endTrace(timer);
            }
        }

    }
}
