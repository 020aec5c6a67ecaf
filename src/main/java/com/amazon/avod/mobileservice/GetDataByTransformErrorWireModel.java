package com.amazon.avod.mobileservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Wire model of the body of a failed transform call: only its metadata. Populated by the ObjectMapper.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressFBWarnings(
        justification = "POJO for ObjectMapper",
        value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"}
)
public class GetDataByTransformErrorWireModel {
    public TransformResponseMetadata metadata;
}
