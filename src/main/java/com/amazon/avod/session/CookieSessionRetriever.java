package com.amazon.avod.session;

import android.content.Context;
import android.webkit.CookieManager;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.session.perf.SessionTags;
import com.google.common.base.Strings;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Reads cookies from the CookieManager and extracts the session-id value from them.
 */
@ThreadSafe
public class CookieSessionRetriever implements SessionRetriever {
    /**
     * The value capture stops at the first ';', so only this cookie's value is taken, and spaces
     * around '=' are allowed. For "a=b; session-id = 123-456; c=d" the capture is "123-456".
     */
    private static final Pattern SESSION_ID_REGEX = Pattern.compile("session-id\\s*=\\s*([^;]+)");
    
    @Override
    public void initialize(@Nonnull final Context context) {
        // nothing to initialize
    }
    
    /**
     * Reads the amazon.com cookies and parses the session-id from them.
     * @return The session-id parsed from cookies
     * @throws ExecutionException If there are no cookies, or the session-id couldn't be parsed
     * from the cookies.
     */
    @Override
    public String retrieveSessionId() throws ExecutionException {
        Profiler.trigger(SessionTags.RETRIEVER_TYPE_COOKIE);
        
        // The result can be null or empty when no cookies are stored, and both cases are rejected
        // below.
        String cookieString = CookieManager.getInstance().getCookie("https://.amazon.com/");
        if (Strings.isNullOrEmpty(cookieString)) {
            throw new UnchainedExecutionException("cookie is empty");
        }
        Matcher matcher = SESSION_ID_REGEX.matcher(cookieString);
        if (!matcher.find()) {
            throw new UnchainedExecutionException("failed retrieving cookie");
        }
        // The group always has at least one character because the pattern requires "[^;]+".
        return matcher.group(1);
    }
    
    /**
     * An {@link ExecutionException} constructed with a message only and no cause.
     */
    private static class UnchainedExecutionException extends ExecutionException {
        private static final long serialVersionUID = 8292784577563052576L;
        
        /**
         * Constructs an {@code ExecutionException} with the specified detail
         * message. The cause is not initialized.
         * 
         * @param message
         *            the detail message.
         */
        private UnchainedExecutionException(final String message) {
            super(message);
        }
    }
}
