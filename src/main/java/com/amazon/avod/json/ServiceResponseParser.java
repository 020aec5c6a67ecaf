package com.amazon.avod.json;

import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.http.Parser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.bolthttp.Request;
import com.google.common.base.Charsets;

import javax.annotation.Nonnull;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * A parser for parsing Service responses. Persists the raw response to disk when debugging is enabled.
 */
public abstract class ServiceResponseParser<T> extends StreamableJsonParser<T> implements Parser<T> {
    
    private final ServiceDebugConfig mDebugConfig = ServiceDebugConfig.getInstance();
    
    public ServiceResponseParser(@Nonnull final JacksonJsonStreamParser<T> parser) {
        super(parser);
    }

    /**
     * Persists the JSON to disk when writing server responses to disk is enabled.
     */
    @Deprecated
    public static void persistToDiskIfDebuggingEnabled(@Nonnull final JSONObject json, @Nonnull final String filenameFormat, @Nonnull final Object... filenameArgs) {
        if (ServiceDebugConfig.getInstance().shouldWriteServerResponseToDisk()) {
            // String.format runs only when the flag is on, so a format string that does not match
            // its arguments fails only then. The JSON text is saved as UTF-8 bytes.
            ServiceResponsePersistence.persistToDisk(json.toString().getBytes(Charsets.UTF_8), String.format(filenameFormat, filenameArgs));
        }
    }

    /**
     * Persists the bytes to disk when writing server responses to disk is enabled.
     */
    @Deprecated
    public static void persistToDiskIfDebuggingEnabled(@Nonnull final byte[] bytes, @Nonnull final String filenameFormat, @Nonnull final Object... filenameArgs) {
        if (ServiceDebugConfig.getInstance().shouldWriteServerResponseToDisk()) {
            // The bytes are saved exactly as given, with no re-encoding.
            ServiceResponsePersistence.persistToDisk(bytes, String.format(filenameFormat, filenameArgs));
        }
    }
    
    @Nonnull
    protected abstract String getSaveFilename(@Nonnull Request<T> request);

    /**
     * This is final so subclasses supply only the filename and cannot skip the persistence step.
     */
    @Override
    public final T parse(@Nonnull final Request<T> request, @Nonnull final Headers responseHeaders,
            @Nonnull final byte[] responseBody) throws Exception {
        // The raw body is written before parsing, so a body that fails to parse is still kept on
        // disk. getSaveFilename is called only when this flag is on.
        if (mDebugConfig.shouldWriteServerResponseToDisk()) {
            ServiceResponsePersistence.persistToDisk(responseBody, getSaveFilename(request));
        }
        // This goes through StreamableJsonParser, which closes its JSON parser on both success and
        // failure.
        return parse(responseBody);
    }
}
