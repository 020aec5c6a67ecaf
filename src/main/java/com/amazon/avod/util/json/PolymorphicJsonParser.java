package com.amazon.avod.util.json;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A parser for handling Polymorphic JSON trees. It finds the appropriate JSONParser for that
 * Object and asks it to handle the JSON Object
 *
 * @param <T> The most general abstract class in a polymorphic relationship
 */
public class PolymorphicJsonParser<T> extends JacksonJsonParserBase<T> {

    /**
     * Chooses the concrete parser from each payload's root node. It is checked non-null at
     * construction, so a parse never finds it missing.
     */
    @Nonnull
    private final ParserMapFunction<T> mParserMapFunction;
    // Used to trace the duration of each parse
    @Nonnull
    private final ServiceTypesProxy mServiceTypesProxy;

    /**
     * Constructs a parser for the Polymorphic Types
     *
     * @param objectMapper The {@link ObjectMapper} used to parse the JsonNodes
     * @param parserMapFunction the parser map for the required Polymorphic types with a function that selects the
     *            correct parser
     */
    protected PolymorphicJsonParser(@Nonnull final ObjectMapper objectMapper, @Nonnull final ParserMapFunction<T> parserMapFunction) {
        // Uses the shared proxy instance. The other constructor accepts any proxy, for example one
        // that records the traces.
        this(objectMapper, parserMapFunction, ServiceTypesProxy.getInstance());
    }

    protected PolymorphicJsonParser(@Nonnull final ObjectMapper objectMapper, @Nonnull final ParserMapFunction<T> parserMapFunction,
            @Nonnull final ServiceTypesProxy serviceTypesProxy) {
        super(objectMapper);
        // Both checks fail construction with a NullPointerException naming the argument, rather
        // than failing later during a parse.
        mParserMapFunction = Preconditions.checkNotNull(parserMapFunction, "parserMapFunction");
        mServiceTypesProxy = Preconditions.checkNotNull(serviceTypesProxy, "serviceTypesProxy");
    }

    /**
     * Parsing entry point, delegates the parse to {@link PolymorphicJsonParser#parse(JsonNode)}
     */
    @Override
    @Nonnull
    public final T parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
        // The trace starts before any validation, so a rejected start token or a failed subtype
        // parse is still closed by the finally block. The label uses the runtime class name, so
        // each concrete subclass is traced under its own name.
        Object metricTimer = mServiceTypesProxy.beginTrace("%s:Parse", getClass().getCanonicalName());
        try {
            // Ensure that the JsonParser is at the root of the tree
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // readTree consumes the whole object up to its closing brace. The cast holds only
            // because the current token was checked to be START_OBJECT.
            final ObjectNode tree = (ObjectNode)mObjectMapper.readTree(jp);
            // The selected subtype parser receives the already built tree, so the stream is read
            // only once.
            return parse(tree);
        } finally {
            mServiceTypesProxy.endTrace(metricTimer);
        }
    }

    /**
     * Selects the parser for the node through the parser map function, then delegates parse to that {@link JacksonJsonParser}
     */
    @Override
    @Nonnull
    public final T parse(@Nonnull final JsonNode rootNode) throws IOException, JsonParseException, JsonContractException {
        // this is a runtime based type so we have to know from the json payload which object to return.
        return mParserMapFunction.apply(mObjectMapper, rootNode).parse(rootNode);
    }
}
