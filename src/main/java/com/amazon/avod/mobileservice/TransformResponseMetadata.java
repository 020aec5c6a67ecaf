package com.amazon.avod.mobileservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Wire model of the metadata of a transform response: the request, and the error it reports or the
 * sources (atoms) that failed while the response was assembled. Populated by the ObjectMapper.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressFBWarnings(
        justification = "POJO for ObjectMapper",
        value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"}
)
public class TransformResponseMetadata {
    public String requestId;
    public String errorId;
    public String message;
    /** The sources that failed, with their failure, by source name. */
    public Map<String, String> atomSourceFailures;
}
