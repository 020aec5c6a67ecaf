/*
 * Models a subscription offer that adds an optional benefit name and benefit id to the fields it
 * inherits from Offer. Callers fill a mutable Builder and call build, which converts each benefit
 * string into a Guava Optional. The nested Parser fills that Builder from JSON in one of two
 * forms: a streaming JsonParser or an already-read JsonNode tree. Both forms use the same field
 * names. A field that breaks its JSON contract is reported through ServiceTypesProxy and left
 * unset, and parsing continues. Each public parse call runs inside a named trace.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class SvodOffer extends Offer {

  public final Optional<String> benefitName;

  public final Optional<String> benefitId;

  private SvodOffer(@Nonnull Builder builder) {
    super(builder);

    // A null builder field becomes an absent Optional, so these public fields are never null
    // themselves.
    this.benefitName = Optional.fromNullable(builder.benefitName);

    this.benefitId = Optional.fromNullable(builder.benefitId);
  }

  public boolean equals(@Nullable Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof SvodOffer)) {
      return false;
    }

    final SvodOffer other = (SvodOffer) obj;

    // The instanceof check accepts subclasses too. Two offers are equal only when the inherited
    // state and both Optionals match.
    return ((((super.equals(obj))
            && (Objects.equal(this.benefitName, other.benefitName)))
            && (Objects.equal(this.benefitId, other.benefitId))));
  }

  public int hashCode() {
    // Folds in the inherited hash so that offers that are equal under equals also hash the same.
    return Objects.hashCode(super.hashCode(), benefitName, benefitId);
  }

  public String toString() {
    // Lists only the two benefit fields; the inherited offer fields are not printed.
    return MoreObjects.toStringHelper(this).add("benefitName", benefitName).add("benefitId", benefitId).toString();
  }

  /**
   * Fields are public and mutable, so one builder must not be shared across threads. Strings are
   * immutable, so changing a builder after build does not alter the benefit values of an offer
   * already built.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder extends Offer.Builder {

    public String benefitName;

    public String benefitId;

    @Override
    public SvodOffer build() {
      return new SvodOffer(this);
    }
  }

  public static class Parser extends JacksonJsonParserBase<SvodOffer> {
    /**
     * The sub-parsers are created once per Parser and reused for every offer it parses.
     */
    private final Price.Parser mPriceParser;

    private final Metadata.Parser mMetadataParser;

    private final SimpleParsers.StringParser mbasicStringParser;

    private final DisplayTreatments.Parser mDisplayTreatmentsParser;

    public Parser(@Nonnull ObjectMapper objMap) {
      super(objMap);
      mPriceParser = new Price.Parser(objMap);

      mMetadataParser = new Metadata.Parser(objMap);

      mbasicStringParser = SimpleParsers.StringParser.INSTANCE;

      mDisplayTreatmentsParser = new DisplayTreatments.Parser(objMap);
    }

    @Nonnull
    private SvodOffer parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      SvodOffer.Builder builder = new SvodOffer.Builder();

      // Precondition: the caller must already have positioned jp on the object's opening brace.
      JsonValidator.checkEqual(JsonToken.START_OBJECT,
                               jp.getCurrentToken(),
                               jp);
      // Each pass reads one token, and only FIELD_NAME tokens are acted on. The loop stops once
      // JsonValidator.isInsideObject rejects the token.
      for (JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
        if (currentToken == JsonToken.FIELD_NAME) {
          String fieldName = jp.getCurrentName();
          // Steps onto the field's value so that the null test and the sub-parser both start from
          // the value token.
          jp.nextToken();
          currentToken = jp.getCurrentToken();

          try {
            switch (fieldName) {
              case "displayTreatments": {
                // An explicit JSON null leaves the builder field null instead of calling the
                // sub-parser.
                builder.displayTreatments = ((currentToken == JsonToken.VALUE_NULL)?null:mDisplayTreatmentsParser.parse(jp));
                break;
              }
              case "currentPrice": {
                builder.currentPrice = ((currentToken == JsonToken.VALUE_NULL)?null:mPriceParser.parse(jp));
                break;
              }
              case "offerAsin": {
                builder.offerAsin = ((currentToken == JsonToken.VALUE_NULL)?null:mbasicStringParser.parse(jp));
                break;
              }
              case "offerToken": {
                builder.offerToken = ((currentToken == JsonToken.VALUE_NULL)?null:mbasicStringParser.parse(jp));
                break;
              }
              case "metadata": {
                builder.metadata = ((currentToken == JsonToken.VALUE_NULL)?null:mMetadataParser.parse(jp));
                break;
              }
              case "benefitName": {
                builder.benefitName = ((currentToken == JsonToken.VALUE_NULL)?null:mbasicStringParser.parse(jp));
                break;
              }
              case "benefitId": {
                builder.benefitId = ((currentToken == JsonToken.VALUE_NULL)?null:mbasicStringParser.parse(jp));
                break;
              }
              default: {
                // Skips a nested object or array under an unknown name. For a scalar this does
                // nothing, and the next loop step moves past it.
                jp.skipChildren();
              }
            }
          }
          catch (JsonContractException e) {
            // Discards whatever remains of the failed value so the loop resumes at the next field
            // name. For {"benefitId":null,"foo":{"a":1},"benefitName":"X"}, benefitId stays
            // absent, foo is skipped and benefitName becomes "X".
            jp.skipChildren();
            ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SvodOffer so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      return builder.build();
    }

    @Nonnull
    private SvodOffer parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
      // The tree form needs an object node, just as the streaming form needs START_OBJECT.
      JsonParsingUtils.throwIfNotObject(jsonNode, "SvodOffer");
      SvodOffer.Builder builder = new SvodOffer.Builder();

      for(Iterator<String> fieldNameIt = jsonNode.fieldNames(); fieldNameIt.hasNext(); ) {
        String fieldName = fieldNameIt.next();
        // Unknown names fall through the switch untouched. No skipping is needed because the tree
        // has already been read completely.
        JsonNode child = jsonNode.get(fieldName);

        try {
          switch (fieldName) {
            case "displayTreatments": {
              builder.displayTreatments = (child.isNull()?null:mDisplayTreatmentsParser.parse(child));
              break;
            }
            case "currentPrice": {
              builder.currentPrice = (child.isNull()?null:mPriceParser.parse(child));
              break;
            }
            case "offerAsin": {
              builder.offerAsin = (child.isNull()?null:mbasicStringParser.parse(child));
              break;
            }
            case "offerToken": {
              builder.offerToken = (child.isNull()?null:mbasicStringParser.parse(child));
              break;
            }
            case "metadata": {
              builder.metadata = (child.isNull()?null:mMetadataParser.parse(child));
              break;
            }
            case "benefitName": {
              builder.benefitName = (child.isNull()?null:mbasicStringParser.parse(child));
              break;
            }
            case "benefitId": {
              builder.benefitId = (child.isNull()?null:mbasicStringParser.parse(child));
              break;
            }
          }
        }
        catch (JsonContractException e) {
          // Only the failing field is lost; the remaining field names are still visited and the
          // offer is still built.
          ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SvodOffer so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      return builder.build();
    }

    @Nonnull
    @Override
    public SvodOffer parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
      // The trace ends in the finally block even when parsing throws. The label differs from the
      // tree variant's, so the two paths can be told apart.
      Object trace = serviceTypes.beginTrace("SvodOffer:Parse");
      try {
        return parseInternal(jp);
      }
      finally {
        serviceTypes.endTrace(trace);
      }
    }

    @Nonnull
    @Override
    public SvodOffer parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
      ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
      Object trace = serviceTypes.beginTrace("SvodOffer:ParseTree");
      try {
        return parseInternal(jsonNode);
      }
      finally {
        serviceTypes.endTrace(trace);
      }
    }
  }
}
