/*
 * Turns the events of one response (error info, body chunks, completion, auth or network failure)
 * into one callback outcome. Body chunks go to the parser, and a prefix of the body, capped near
 * 1024 characters, is also kept in a buffer. On completion, a parse error comes first, then an
 * authentication failure reported by the optional checker. Otherwise the parsed object goes to
 * onResponse, with a log entry when it looks like an error. When checking is enabled, the checker
 * is built from the supplied parser and takes its place, so all parsing goes through it.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.utils.DcpLog;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseInfo;
import com.amazon.identity.kcpsdk.common.ResponseParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthResponseHandler implements AuthResponseListener {
    /**
     * Cap on the text copied into buffer; chunks past it are still parsed but not copied.
     */
    private static final int LOG_LIMIT = 1024;

    private static final String TAG = AuthResponseHandler.class.getName();

    private ResponseParser parser;
    private AuthCallback callback;

    private StringBuilder buffer;
    private ResponseChecker checker;

    /**
     * A null callback is replaced by DefaultAuthCallback, so callback is never null.
     */
    public AuthResponseHandler(ResponseParser parser, AuthCallback authCallback, boolean checkerEnabled) {
        if (authCallback != null) {
            callback = authCallback;
        } else {
            callback = new DefaultAuthCallback();
        }
        this.parser = parser;

        buffer = new StringBuilder();

        // Once the checker is stored as parser, every later parser call reaches it, and the
        // non-null checker enables the authentication test in onComplete.
        if (checkerEnabled) {
            checker = new ResponseChecker(this.parser);
            this.parser = checker;
        }
    }

    // A null response, or one whose getError() returns a non-null value, counts as an error
    private boolean hasError(Object responseObj) {
        if (responseObj != null) {
            try {
                // getMethod finds only a public no-argument getError; a missing method or failed
                // call counts as no error.
                Method getError = responseObj.getClass().getMethod("getError");
                if (getError.invoke(responseObj) == null) {
                    return false;
                }
            } catch (SecurityException se) {
                return false;
            } catch (NoSuchMethodException nsme) {
                return false;
            } catch (IllegalArgumentException iae) {
                return false;
            } catch (IllegalAccessException iae) {
                return false;
            } catch (InvocationTargetException ite) {
                return false;
            }
        }
        // Reached for a null response or a non-null getError result.
        return true;
    }

    @Override
    public void forwardError(ResponseInfo authResponse) {
        // Only the parser sees this info; no callback fires here.
        parser.parseResponseInfo(authResponse);
    }

    @Override
    public void onData(byte[] data, int length) {
        if (parser.shouldParseBody()) {
            // Example: with 1000 characters buffered and a 100-byte chunk, length2 becomes 24, so
            // the buffer stops at 1024; after that nothing is appended.
            if (buffer.length() < LOG_LIMIT) {
                int length2 = length;
                if (buffer.length() + length2 > LOG_LIMIT) {
                    length2 = LOG_LIMIT - buffer.length();
                }
                buffer.append(new String(data, 0, length2));
            }
            // Parse errors are checked in onComplete
            parser.parseBodyChunk(data, length);
        }
    }

    @Override
    public void onComplete() {
        parser.finishParsing();
        // Checked in order, and each branch fires one callback: parse error, failed
        // authentication, then the parsed response.
        if (parser.getParseError() != ParseError.ParseErrorNoError) {
            // This is an error
            DcpLog.logError(TAG);
            parser.getParseError();
            callback.onParseError();
        } else if (checker != null && !checker.isAuthenticationValid()) {
            // There is need for authentication
            callback.onAuthenticationFailed();
        } else {
            Object responseObj = parser.getParsedResponse();
            if (hasError(responseObj)) {
                // This is an error
                DcpLog.logError(TAG);
            }

            // Called even for a null or error-carrying response, so the callback must inspect it.
            callback.onResponse(responseObj);
        }
    }

    @Override
    public void onAuthFailed() {
        // Skips the parser and goes straight to the callback.
        callback.onAuthenticationFailed();
    }

    @Override
    public void onNetworkError() {
        callback.onNetworkError();
    }
}
