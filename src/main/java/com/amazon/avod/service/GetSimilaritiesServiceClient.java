/*
 * Fetches items similar to one ASIN from the catalog service and returns them parsed.
 * getSimilarities puts fixed query parameters together with the caller's ASIN and paging values
 * into a GET request to PATH. It runs that request synchronously through the shared ServiceClient
 * and either returns the parsed value or throws the exception the response carries. The nested
 * parser wraps GetSimilaritiesResponseParser for the response body and also names a save file from
 * the request's own parameters.
 */
package com.amazon.avod.service;

import com.amazon.avod.core.GetSimilaritiesResponse;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.net.GetSimilaritiesResponseParser;
import com.amazon.avod.util.AtvImmutableMapBuilder;
import com.amazon.avod.util.URLUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

/**
 * REST client for the CDP GetSimilarities API.
 */
public class GetSimilaritiesServiceClient
{
    private static final String PATH = "/cdp/catalog/GetSimilarities";

    /**
     * Reuses the generic service parser for the body and adds a file name built from the request's
     * query parameters.
     */
    private static class GetSimilaritiesServiceResponseParser extends ServiceResponseParser<GetSimilaritiesResponse>
    {
        public GetSimilaritiesServiceResponseParser()
        {
            super(new GetSimilaritiesResponseParser());
        }

        @Override
        public String getSaveFilename( final Request<GetSimilaritiesResponse> request )
        {
            final ImmutableMap<String, String> parameters = URLUtils.getRequestParameters(request);
            final Joiner fileNameJoiner = Joiner.on("-")
                    .skipNulls();
            // Absent parameters are dropped rather than printed as "null": ASIN "X", StartIndex 0
            // and NumberOfResults 10 give "similarities-X-0-10.json", while a missing ASIN gives
            // "similarities-0-10.json".
            return fileNameJoiner.join("similarities", parameters.get("ASIN"), parameters.get("StartIndex"), parameters.get("NumberOfResults")).concat(".json");
        }
    }

    /**
     * Taken from the ServiceClient singleton when each instance is created, so every client of
     * this class sends requests through the same shared executor.
     */
    private final ServiceClient mServiceClient = ServiceClient.getInstance();

    /**
     * Default constructor
     */
    public GetSimilaritiesServiceClient()
    {
    }

    /**
     * Get similarities for a given ASIN
     *
     * @param asin                 A string containing the asin from which to get similarities
     * @param startIndex           A int representing the start index of the similarity response
     * @param numberOfResults      A int representing the number of results in the similarity response
     * @return GetSimilaritiesResponse returns an object containing the similarities
     */
    public GetSimilaritiesResponse getSimilarities( final String asin, final int startIndex, final int numberOfResults )
            throws RequestBuildException, BoltException
    {
        // Every value is sent as a string, and playbackInformationRequired is always "false". The
        // ASIN, StartIndex and NumberOfResults keys must match the names that getSaveFilename
        // reads back.
        final ImmutableMap<String, String> params = AtvImmutableMapBuilder
                .<String, String>builder()
                .put("version", "2")
                .put("SuppressBlackedoutEST", "T")
                .put("playbackInformationRequired", String.valueOf(false))
                .put("ASIN", asin)
                .put("StartIndex", String.valueOf(startIndex))
                .put("NumberOfResults", String.valueOf(numberOfResults))
                .build();

        final Request<GetSimilaritiesResponse> request =
                ATVRequestBuilder.<GetSimilaritiesResponse>newBuilder()
                        .setHttpMethod( Request.HttpMethod.GET )
                        .setUrlPath( PATH )
                        .setResponseParser( new GetSimilaritiesServiceResponseParser() )
                        .setUrlParamMap( params )
                        .legacyBuildWithFillerAuth();

        // Blocks the calling thread until the request finishes, so this method should not be
        // called on a thread that must stay responsive.
        final Response<GetSimilaritiesResponse> response = mServiceClient.executeSync( request );
        // A failed call comes back as a response holding an exception rather than as a thrown one,
        // so it is rethrown here and the caller never receives a value for a failed request.
        if (response.hasException())
        {
            throw response.getException();
        }
        else
        {
            return response.getValue();
        }
    }
}
