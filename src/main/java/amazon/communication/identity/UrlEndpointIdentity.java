/*
 * Holds a URN string as an endpoint identity of type URL; toString returns the stored URN as
 * given, while toLogSafeString returns fixed text.
 */
package amazon.communication.identity;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/**
 * Endpoint identity of type {@code URL}, backed by a URN.
 */
public class UrlEndpointIdentity extends EndpointIdentity {

    final private String mUrn;

    UrlEndpointIdentity(final String urn) {
        mUrn = urn;
    }

    @Override
    @FireOsSdk
    public Type getType() {
        return Type.URL;
    }

    @Override
    @FireOsSdk
    public String toLogSafeString() {
        // Fixed text keeps the URN itself out of any log built from this method.
        return "URNs may contain PII";
    }

    @Override
    @FireOsSdk
    public String toString() {
        return mUrn;
    }

}
