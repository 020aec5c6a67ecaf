package amazon.communication.srr;

import amazon.communication.authentication.RequestContext;
import amazon.communication.identity.EndpointIdentity;

import com.amazon.client.metrics.MetricEvent;

import org.apache.http.client.methods.HttpPost;

/**
 * A single request with a single response: the HTTP request, the endpoint it goes to, whom it is
 * authenticated as, how long it may take and the metric event it reports to.
 */
public final class SrrRequest {
    private final RequestContext mRequestContext;
    private final HttpPost mRequest;
    private final EndpointIdentity mEndpointIdentity;
    private final int mTimeout;
    private final MetricEvent mMetricEvent;

    private SrrRequest(final Builder builder) {
        mRequestContext = builder.mRequestContext;
        mRequest = builder.mRequest;
        mEndpointIdentity = builder.mEndpointIdentity;
        mTimeout = builder.mTimeout;
        mMetricEvent = builder.mMetricEvent;
    }

    public RequestContext getRequestContext() {
        return mRequestContext;
    }

    public HttpPost getRequest() {
        return mRequest;
    }

    public EndpointIdentity getEndpointIdentity() {
        return mEndpointIdentity;
    }

    /** @return the timeout in milliseconds */
    public int getTimeout() {
        return mTimeout;
    }

    public MetricEvent getMetricEvent() {
        return mMetricEvent;
    }

    /**
     * Builds {@link SrrRequest}s; the request and the endpoint are required.
     */
    public static final class Builder {
        private RequestContext mRequestContext;
        private HttpPost mRequest;
        private EndpointIdentity mEndpointIdentity;
        private int mTimeout;
        private MetricEvent mMetricEvent;

        public Builder setRequestContext(final RequestContext requestContext) {
            mRequestContext = requestContext;
            return this;
        }

        public Builder setRequest(final HttpPost request) {
            mRequest = request;
            return this;
        }

        public Builder setEndpointIdentity(final EndpointIdentity endpointIdentity) {
            mEndpointIdentity = endpointIdentity;
            return this;
        }

        public Builder setTimeout(final int timeout) {
            mTimeout = timeout;
            return this;
        }

        public Builder setMetricEvent(final MetricEvent metricEvent) {
            mMetricEvent = metricEvent;
            return this;
        }

        /**
         * @throws IllegalStateException when the request or the endpoint is missing
         */
        public SrrRequest build() {
            if (mRequest == null || mEndpointIdentity == null) {
                throw new IllegalStateException("An SRR request needs a request and an endpoint");
            }
            return new SrrRequest(this);
        }
    }
}
