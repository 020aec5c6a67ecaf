package com.amazon.identity.kcpsdk.common;

/**
 * The outcome of parsing a response.
 */
public enum ParseError {
    ParseErrorNoError,
    /** The body is not what the parser expects. */
    ParseErrorMalformedBody,
    /** The server answered with an HTTP error status. */
    ParseErrorHttpError,
    /** The body could not be read. */
    ParseErrorIO
}
