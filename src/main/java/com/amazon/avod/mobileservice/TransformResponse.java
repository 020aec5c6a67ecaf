package com.amazon.avod.mobileservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Wire model of a transform (data assimilation) service response: the resource it returns, and
 * metadata about how it was built. Populated by the ObjectMapper.
 *
 * @param <T> the type of the resource
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressFBWarnings(
        justification = "POJO for ObjectMapper",
        value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"}
)
public class TransformResponse<T> {
    /** The resource returned; null if the transform produced none. */
    public T resource;
    /** Metadata of the response; null if absent. */
    public TransformResponseMetadata metadata;
}
