/*
 * Builds HTTP POST requests whose body is the serialized request object, sends them synchronously
 * through the SRR manager to one fixed endpoint identity, and maps the response body into a type
 * the caller picks. The constructor fixes the destination, path, content type and metric event,
 * and derives one object mapper from the content type, so the request body and the response are
 * read in the same format. The four-argument executeDiscovery does all the work; the other
 * overloads pass null for the auth context or request object, or pass Void.class to skip reading
 * the body. Timeouts, missing credentials and access errors from the SRR manager, and any non-200
 * status, reach the caller as RequestFailedException.
 */
package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.authentication.RequestContext;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.serialize.ObjectMapper;
import amazon.communication.serialize.ObjectMapperFactory;
import amazon.communication.serialize.ObjectMapperFactory.ContentType;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.dp.logger.DPLogger;
import com.amazon.fireos.sdk.annotations.FireOsSdk;
import com.dp.framework.ByteBufferInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

/**
 * Sends discovery requests over SRR and maps the response body to an object.
 */
public class SrrUriDiscoveryRequestProcessor<I>
{
    private static final DPLogger log = new DPLogger("TComm.SrrUriDiscoveryRequestProcessor");

    private final HttpClientSrrManager mSrrManager;

    private final ContentType mContentType;
    private final EndpointIdentity mDestinationIdentity;
    private final String mUrlPath;

    /**
     * Not checked for null in the constructor; the same event is attached to every request this
     * processor sends.
     */
    private final MetricEvent mMetricEvent;

    private final ObjectMapper mMapper;

    /**
     * @param srrManager the in use SRR manager
     * @param contentType the Content-Type header and the kind of object mapper used
     * @param destinationIdentity the destination endpoint
     * @param urlPath the request url path
     * @param metricEvent the metric event passed with each request
     */
    @FireOsSdk
    public SrrUriDiscoveryRequestProcessor(HttpClientSrrManager srrManager,
            ContentType contentType,
            EndpointIdentity destinationIdentity,
            String urlPath,
            MetricEvent metricEvent)
    {
        if (srrManager == null)
        {
            throw new IllegalArgumentException("Srr manager can't be null.");
        }

        if (destinationIdentity == null)
        {
            throw new IllegalArgumentException("Destination endpoint can't be null.");
        }

        // The trim check also rejects paths made only of whitespace, such as "   ".
        if (urlPath == null || urlPath.trim().equals(""))
        {
            throw new IllegalArgumentException("Url path can't be empty or null.");
        }

        if (contentType == null)
        {
            throw new IllegalArgumentException("Content type can't be null.");
        }

        mSrrManager = srrManager;
        mContentType = contentType;
        mDestinationIdentity = destinationIdentity;
        mUrlPath = urlPath;
        mMetricEvent = metricEvent;
        // The mapper is created once from the content type, so the body format always matches the
        // Content-Type header sent by createRequest.
        mMapper = ObjectMapperFactory.newObjectMapper(mContentType);
    }

    private HttpEntity createRequestEntity(I requestObject)
    {
        ByteBuffer serialized = getObjectMapper().serialize(requestObject);
        // The declared length is serialized.remaining(), the bytes between the buffer's position
        // and limit, and the body is streamed from the buffer rather than copied into an array.
        HttpEntity entity = new InputStreamEntity(
                new ByteBufferInputStream(serialized),
                serialized.remaining());
        return entity;
    }

    private void validateHttpURLConnection(HttpURLConnection httpURLConnection)
        throws RequestFailedException
    {
        log.verbose("validateHttpURLConnection", "Validating response from connection");
        try
        {
            // Only 200 passes, so other 2xx codes such as 204 also fail. A 401 gets its own
            // message, and an IOException from reading the status is wrapped as well.
            if (httpURLConnection.getResponseCode() != HttpStatus.SC_OK)
            {
                switch (httpURLConnection.getResponseCode())
                {
                case HttpStatus.SC_UNAUTHORIZED:
                    throw new RequestFailedException("Http unauthorized");
                default:
                    throw new RequestFailedException("Http response status is not OK");
                }
            }
        }
        catch (IOException e)
        {
            throw new RequestFailedException(e);
        }
    }

    @FireOsSdk
    public HttpPost createRequest(I requestObject)
    {

        // The request URI is only the configured path; the destination travels separately as the
        // endpoint identity on the SrrRequest.
        HttpPost httpPost = new HttpPost(getUrlPath());
        httpPost.addHeader("Content-Type", getContentType().toString());

        // A null request object yields a POST with only the Content-Type header and no entity.
        if (requestObject != null)
        {
            httpPost.setEntity(createRequestEntity(requestObject));
        }

        return httpPost;
    }

    @FireOsSdk
    public <O> O executeDiscovery(RequestContext authContext, I requestObject, Class<O> responseObjectType, int timeout)
            throws RequestFailedException, IllegalStateException, IOException
    {
        HttpURLConnection httpURLConnection;

        O result = null;

        HttpPost request = createRequest(requestObject);

        try
        {
            SrrRequest.Builder srrRequestBuilder = new SrrRequest.Builder();
            // The auth context is optional; when it is null, the builder's request context is left
            // unset.
            if (authContext != null)
            {
                srrRequestBuilder.setRequestContext(authContext);
            }

            // The call is synchronous. Its three checked failures are each wrapped in
            // RequestFailedException with the original as the cause.
            httpURLConnection = mSrrManager.makeRequestSyncDiscovery(
                    srrRequestBuilder
                            .setRequest(request)
                            .setEndpointIdentity(mDestinationIdentity)
                            .setTimeout(timeout)
                            .setMetricEvent(mMetricEvent)
                            .build());
        }
        catch (IllegalAccessException e)
        {
            throw new RequestFailedException(e);
        }
        catch (TimeoutException e)
        {
            throw new RequestFailedException(e);
        }
        catch (MissingCredentialsException e)
        {
            throw new RequestFailedException(e);
        }

        // The status is checked before the body is touched, so an error response is never passed
        // to the mapper.
        validateHttpURLConnection(httpURLConnection);

        // Void.class means the caller wants no response body, and the method returns null.
        if (httpURLConnection != null
                && responseObjectType != Void.class)
        {
            // An IOException from getInputStream is not wrapped and reaches the caller as an
            // IOException.
            InputStream is = httpURLConnection.getInputStream();
            httpURLConnection.disconnect();

            result = mMapper.deserialize(is, responseObjectType);
        }
        return result;
    }

    @FireOsSdk
    public <O> O executeDiscovery(Class<O> responseObjectType, int timeout)
            throws RequestFailedException, IllegalStateException, IOException
    {
        // The null matches the request-object parameter, so this sends a bodyless POST with no
        // auth context.
        return executeDiscovery(null, responseObjectType, timeout);
    }

    @FireOsSdk
    public <O> O executeDiscovery(I requestObject, Class<O> responseObjectType, int timeout)
            throws RequestFailedException, IllegalStateException, IOException
    {
        // Delegates with a null auth context, so only the endpoint identity, timeout and metric
        // event are set on the request.
        return executeDiscovery(null, requestObject, responseObjectType, timeout);
    }

    @FireOsSdk
    public void executeDiscovery(int timeout)
            throws RequestFailedException, IllegalStateException, IOException
    {
        // Only the status is validated; no body is read.
        executeDiscovery(Void.class, timeout);
    }

    @FireOsSdk
    public void executeDiscovery(I requestObject, int timeout)
            throws RequestFailedException, IllegalStateException, IOException
    {
        // Sends the request body but ignores the response body beyond the status check.
        executeDiscovery(requestObject, Void.class, timeout);
    }

    /**
     * @return the contentType
     */
    @FireOsSdk
    public ContentType getContentType()
    {
        return mContentType;
    }

    /**
     * @return the ObjectMapper that this request processor uses
     */
    public ObjectMapper getObjectMapper()
    {
        // createRequestEntity serializes through this getter, while executeDiscovery reads mMapper
        // directly.
        return mMapper;
    }

    /**
     * @return the urlPath
     */
    @FireOsSdk
    public String getUrlPath()
    {
        return mUrlPath;
    }
}
