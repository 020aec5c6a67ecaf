/*
 * Sends one service request over HTTPS and turns the reply into a ServiceResponse, retrying failed
 * attempts. invoke builds the URI from the host and the request's own parameters, and rejects it
 * before any network use if it is too long. It then opens a fresh connection for each attempt,
 * sets the headers and writes the optional UTF-8 body. A 200 body is read by readPayload and
 * wrapped by createResponse, a 204 gives an empty response, and other statuses map to distinct
 * exceptions. Each attempt's streams are closed and its connection disconnected in a finally
 * block.
 */
package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.MobileWeblabException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

class ServiceClient {
  private static final String CACHE_CONTROL_HEADER = "Cache-Control";
  private static final String NO_CACHE = "no-cache";
  private static final String UNKNOWN = "Unknown";
  private static final String SCHEME = "https";
  private static final int THROTTLED_REQUEST_STATUS_CODE = 429;
  private static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
  /**
   * Upper bound on the length of the full URI string, scheme and query included; invoke refuses
   * any URI whose length reaches it.
   */
  protected static final int MAX_REQUEST_LINE_SIZE = 8190;

  /**
   * Extra attempts after the first; zero means a single attempt, and the constructor rejects
   * negatives.
   */
  private int mMaxNumOfRetries = 0;

  private String mWeblabClientIdentifier;

  ServiceClient(final int maxNumOfRetries, final String weblabClientIdentifier) {
    if (maxNumOfRetries < 0) {
      throw new IllegalArgumentException("maxNumOfRetries can't be less than 0.");
    }
    if (weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
      throw new IllegalArgumentException("weblabClientIdentifier can't be null nor empty");
    }

    mMaxNumOfRetries = maxNumOfRetries;
    mWeblabClientIdentifier = weblabClientIdentifier;
  }

  /**
   * baseUrl is used as the URI authority, not as a full URL, and is combined with the https
   * scheme; the request adds the rest.
   */
  private void buildBaseUrl(Uri.Builder builder, String baseUrl) {
    builder.scheme(SCHEME);

    // The URL is already encoded, so set it directly.
    builder.encodedAuthority(baseUrl);
  }

  /**
   * Only called for a 200 status; it reads the whole body before the finally block in invoke
   * closes the streams.
   */
  private ServiceResponse createResponse(HttpURLConnection connection)
      throws IOException {
    final String message = readPayload(connection.getInputStream());

    return new ServiceResponse(connection.getHeaderFields(), message, mWeblabClientIdentifier);
  }

  private void publishPayloadSizeMetric(int payloadSize) {
    if (PlatformWeblabsGlobalState.isMlsVsDcmTestEnabled()) {
      MobileWeblabMetricTask.logMetric(
          "MwacServiceClientPayloadSizeDcm3",
          mWeblabClientIdentifier,
          payloadSize);
    }
    MobileWeblabMetricTask.logMetric(
        "MwacServiceClientPayloadSize",
        mWeblabClientIdentifier,
        payloadSize);
  }

  /**
   * Reads in 1024-char chunks until read returns -1 at end of stream, decoding as UTF-8; the
   * reader is closed even if reading fails, which also closes the underlying stream.
   */
  private String readPayload(InputStream stream) throws IOException {
    final StringBuilder message = new StringBuilder();

    // read data from the stream
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, CHARSET_UTF_8));
    try {
      final char[] buff = new char[1024];
      int counter;
      while ((counter = reader.read(buff)) > 0) {
        message.append(buff, 0, counter);
      }
    } finally {
      reader.close();
    }

    return message.toString();
  }

  ServiceResponse invoke(final String baseUrl, final ServiceRequest serviceRequest)
      throws IOException, MobileWeblabException, UriTooLongException {

    if (baseUrl == null || baseUrl.isEmpty()) {
      throw new IllegalArgumentException("basePath can't be null.");
    }

    if (serviceRequest == null) {
      throw new IllegalArgumentException("request can't be null.");
    }

    final Uri.Builder uri = new Uri.Builder();
    buildBaseUrl(uri, baseUrl);
    serviceRequest.appendParamToUrl(uri);
    // For example, a 9000-character URI fails here with UriTooLongException, so no connection is
    // opened and nothing is retried.
    int requestLineSize = uri.toString().length();
    if (requestLineSize >= MAX_REQUEST_LINE_SIZE) {
      throw new UriTooLongException("Request line too long", requestLineSize);
    }

    final URL url = new URL(uri.toString());

    // Runs mMaxNumOfRetries + 1 attempts: with 2, indexes 0, 1 and 2 each open a new connection,
    // and a 503 on all three rethrows the error from the third.
    for (int i = 0; i <= mMaxNumOfRetries; ++i) {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      try {
        // Disable caching on the service side.
        connection.setRequestProperty(CACHE_CONTROL_HEADER, NO_CACHE);

        // Set http headers.
        final Map<String, String> headers = serviceRequest.getHttpHeaders();
        for (final Map.Entry<String, String> entry : headers.entrySet()) {
          connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        final String payload = serviceRequest.constructPayload();
        if (payload != null) {
          final byte[] entity = payload.getBytes(CHARSET_UTF_8);

          if (serviceRequest instanceof AssignmentsServiceRequest) {
            publishPayloadSizeMetric(entity.length);
          }
          // setDoOutput must be set before getOutputStream is called, otherwise writing a request
          // body is not allowed.
          connection.setDoOutput(true);
          connection.getOutputStream().write(entity);
        }

        final int statusCode = connection.getResponseCode();

        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) // 204
        {
          MobileWeblabMetricTask.logMetric("ServiceClientInvokeHttpNoContent", mWeblabClientIdentifier);
          return ServiceResponse.createEmptyServiceResponse();
        } else if (statusCode == HttpURLConnection.HTTP_OK) // 200
        {
          MobileWeblabMetricTask.logMetric("ServiceClientInvokeHttpOk", mWeblabClientIdentifier);
          return createResponse(connection);
        } else if (statusCode == HttpURLConnection.HTTP_REQ_TOO_LONG) // 414
        {
          MobileWeblabMetricTask.logMetric("ServiceClientInvokeReqTooLongServiceResp", mWeblabClientIdentifier);
          throw new UriTooLongException("Request too long", requestLineSize);
        } else if (statusCode == THROTTLED_REQUEST_STATUS_CODE) { // 429
          throw new ThrottledServiceCallException("Request was throttled");
        } else if (statusCode >= 500 && statusCode <=  599) {
          String detail;
          if (connection.getErrorStream() == null) {
            detail = UNKNOWN;
          } else {
            detail = readPayload(connection.getErrorStream());
          }
          MobileWeblabMetricTask.logErrorMetric("ServiceClientInternalServiceError", detail, mWeblabClientIdentifier);
          throw new InternalServerErrorException(
              String.format(
                  "Service doesn't respond OK or No Content. Response message: %s. Detail: %s",
                  connection.getResponseMessage(), detail));
        } else {
          // Any other status, such as 400 or 404, becomes an IOException and is also retried.
          String detail;
          if (connection.getErrorStream() == null) {
            detail = UNKNOWN;
          } else {
            detail = readPayload(connection.getErrorStream());
          }
          MobileWeblabMetricTask.logErrorMetric("ServiceClientInvokeFailure", detail, mWeblabClientIdentifier);
          throw new IOException(
              String.format(
                  "Service doesn't respond OK or No Content. Response message: %s. Detail: %s",
                  connection.getResponseMessage(), detail));
        }

      } catch (final IOException | InternalServerErrorException e) {
        // Errors before the last attempt are swallowed so the loop continues; on the last one the
        // failure is logged and rethrown unchanged.
        if (i >= mMaxNumOfRetries) {
          MobileWeblabMetricTask.logErrorMetric(
              "ServiceClientInvokeMaxRetriesReachedFailure", e.getMessage(),
              mWeblabClientIdentifier);
          throw e;
        }
      } finally {
        // Each close is guarded separately, so one failing stream does not stop the others or the
        // disconnect; getInputStream on an error status throws, which lands in its own catch.
        if (connection != null) {
          try {
            if (connection.getOutputStream() != null) {
              connection.getOutputStream().close();
            }
          } catch (final IOException e) {
            // The output stream could not be closed, but the request completed.
          }

          // Close open streams, if they're still open.
          try {
            if (connection.getInputStream() != null) {
              connection.getInputStream().close();
            }
          } catch (final IOException ioe) {
            // The input stream could not be closed, but
            // streams will still get disconnected.
          }

          try {
            if (connection.getErrorStream() != null) {
              connection.getErrorStream().close();
            }
          } catch (final IOException ioe) {
            // The error stream could not be closed, but
            // streams will still get disconnected.
          }
          connection.disconnect();
        }
      }
      // Reached only when an attempt was caught and will be retried, since successful or final
      // attempts leave by return or throw.
      MobileWeblabMetricTask.logMetric("ServiceClientInvokeRetries", mWeblabClientIdentifier);
    }

    // Each attempt returns, throws, or moves on to the next, and the final one rethrows, so the
    // loop exits only through those paths; this statement ends the method for the compiler.
    throw new IOException("Exceeds max number of retries.");
  }
}
