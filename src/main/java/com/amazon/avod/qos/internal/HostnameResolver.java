package com.amazon.avod.qos.internal;

import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

/**
 * Responsible for automatically handling asynchronous DNS lookups, and
 * caching the result.
 * <p/>
 * This class will do a one-time, asynchronous lookup of a hostname, and
 * return the results of that lookup for as long as this class resides
 * in memory. This means that this class should be used with caution. Only
 * use it for hostnames that would change infrequently over the life of
 * the class.
 */
public class HostnameResolver {

    /**
     * Concurrent because ResolveTask writes from executor threads while lookup() reads from
     * callers' threads. Entries are never removed or refreshed.
     */
    private final Map<String, String> mResolvedHostnames = Maps.newConcurrentMap();
    private final ExecutorService mExecutor;
    private final Joiner mJoiner = Joiner.on(", ");

    public HostnameResolver(final ExecutorService executor) {
        this.mExecutor = Preconditions.checkNotNull(executor);
    }

    private String getHostnameFromUrl(final String urlString) {
        String hostNameResult = null;
        try {
            // A malformed URL yields null, which makes lookup() return null and resolveAsync() do
            // nothing.
            hostNameResult = new URL(urlString).getHost();
        } catch (MalformedURLException e) {
            // return null
        }
        return hostNameResult;
    }

    /*
    Returns every IP address the given hostname resolves to.
     */
    @VisibleForTesting
    protected List<String> getIpsForHost(final String hostNameToResolve) throws UnknownHostException {
        // Blocks on DNS; within this class it is only reached from ResolveTask on the executor.
        final InetAddress[] addresses = InetAddress.getAllByName(hostNameToResolve);
        final List<String> ipList = Lists.newArrayListWithCapacity(addresses.length);
        for (InetAddress address : addresses) {
            ipList.add(address.getHostAddress());
        }
        return ipList;
    }

    /**
     * Given a URL, returns a comma-delimited list of IP addresses for the hostname from the URL,
     * if it has been resolved before and is cached. Otherwise, returns null.
     *
     * @param urlWithHostname A String representation of a valid URL to use to extract the hostname
     *                        from.
     * @return A comma-delimited list of IP addresses if the hostname has been resolved, or null if
     * the hostname has not been resolved.
     */
    public String lookup(@Nullable final String urlWithHostname) {
        final String hostnameFromUrl = getHostnameFromUrl(urlWithHostname);
        return hostnameFromUrl == null ? null : mResolvedHostnames.get(hostnameFromUrl);
    }

    /**
     * Resolves the passed-in URL, and adds to the cache. This method will return immediately, and
     * the caller can attempt to get the corresponding IP address(es) by calling lookup().
     *
     * @param urlWithHostname A String representation of a valid URL
     */
    public void resolveAsync(@Nullable final String urlWithHostname) {
        final String hostnameFromUrl = getHostnameFromUrl(urlWithHostname);
        // Only hosts already cached are skipped. A host whose lookup is still pending, or whose
        // lookup failed, is submitted again on every call.
        if (hostnameFromUrl != null && !mResolvedHostnames.containsKey(hostnameFromUrl)) {
            // Returns before DNS completes, so an immediate lookup() will usually still return
            // null.
            mExecutor.execute(new ResolveTask(hostnameFromUrl));
        }
    }

    private class ResolveTask implements Runnable {

        private final String mHostnameToResolve;

        public ResolveTask(final String hostnameToResolve) {
            this.mHostnameToResolve = hostnameToResolve;
        }

        @Override
        public void run() {
            try {
                final List<String> ipsForHost = getIpsForHost(mHostnameToResolve);
                final String ipsJoined = mJoiner.join(ipsForHost);
                // Empty results and UnknownHostException leave no entry, so a later resolveAsync()
                // will try the host again.
                if (!Strings.isNullOrEmpty(ipsJoined)) {
                    mResolvedHostnames.put(mHostnameToResolve, ipsJoined);
                }
            } catch (final UnknownHostException ex) {
                DLog.warnf("Could not resolve IPs from the hostname: %s (%s)", mHostnameToResolve, ex.getMessage());
            }
        }
    }
}
