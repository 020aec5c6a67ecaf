/*
 * A checked exception that carries a ParseError; its message embeds the error's name, for example
 * "Parse error: ParseErrorHttpError".
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ParseError;

/**
 * A response could not be parsed.
 */
public class ParseErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ParseError mParseError;

    public ParseErrorException(final ParseError parseError) {
        super("Parse error: " + parseError);
        mParseError = parseError;
    }

    public ParseError getParseError() {
        return mParseError;
    }
}
