/*
 * Declared by HttpClientSrrManager when no response comes within the request's timeout. It shares
 * its simple name with java.util.concurrent.TimeoutException, so imports must name this package.
 */
package amazon.communication;

/**
 * A request got no answer in time.
 */
public class TimeoutException extends CommunicationBaseException {
    private static final long serialVersionUID = 1L;

    public TimeoutException(final String detailMessage) {
        super(detailMessage);
    }

    public TimeoutException(final Throwable cause) {
        super(cause);
    }

    public TimeoutException(final String detailMessage, final Throwable cause) {
        super(detailMessage, cause);
    }
}
