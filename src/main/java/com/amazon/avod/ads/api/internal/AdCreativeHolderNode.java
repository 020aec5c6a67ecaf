/*
 * Builds the creative lists for one VAST ad, inline or wrapper, and reports skip, error and
 * impression data for it. The constructor sorts each creative into the linear, non-linear or
 * companion list by its runtime type, passing itself as owner. A wrapper starts unresolved:
 * resolveExternalEntities first runs checkForCycles, which hands a RedirectCycleDetector to the
 * parent's callOnParentsAndThrow, then fetches the wrapper's tag URI and attaches the returned pod
 * root and buffet ads as children of the parent node. Beacons go through the shared AdHttpClient,
 * with the impression sent at most once per holder.
 */
package com.amazon.avod.ads.api.internal;

import com.amazon.avod.ads.api.AdException;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdResolutionException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.CreativeCompanionAds;
import com.amazon.avod.ads.api.CreativeLinear;
import com.amazon.avod.ads.api.CreativeNonLinearAds;
import com.amazon.avod.ads.api.CreativeType;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastAdData;
import com.amazon.avod.ads.parser.vast.VastCompanionAds;
import com.amazon.avod.ads.parser.vast.VastCreativeHolder;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastExtensionType;
import com.amazon.avod.ads.parser.vast.VastInline;
import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.amazon.avod.ads.parser.vast.VastWrapper;
import com.amazon.avod.ads.parser.vast.VastWrapperCreative;
import com.amazon.avod.ads.parser.vast.VastWrapperLinear;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinearAds;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements the {@link AdCreativeHolder} interface.
 */
public class AdCreativeHolderNode implements AdCreativeHolder {

    private final AdHttpClient mHttpClient;

    private final AdInfoNode mParent;

    private final List<CreativeLinear> mLinearCreatives = Lists.newLinkedList();

    private final List<CreativeNonLinearAds> mNonLinearCreatives = Lists.newLinkedList();

    private final List<CreativeCompanionAds> mCompanionCreatives = Lists.newLinkedList();

    /**
     * Stays null when no ad data was given or the ad reports no error URIs; sendError then sends
     * nothing.
     */
    private List<URI> mErrors = null;

    /**
     * At most one of mInline and mWrapper is set, depending on the ad data's subclass;
     * sendImpression reads whichever one is set.
     */
    private VastInline mInline = null;

    private VastWrapper mWrapper = null;

    /**
     * True once nothing is left to fetch: set in the constructor for inline data, or by
     * resolveExternalEntities after a successful fetch. A holder built without ad data stays
     * false.
     */
    private boolean mExternalResolved = false;

    /**
     * Atomic so that only the first of several, possibly concurrent, sendImpression calls sends
     * the beacon.
     */
    private final AtomicBoolean mImpressionSent = new AtomicBoolean(false);

    @VisibleForTesting
    protected URI mExternalUri = null;

    private final List<VastExtension> mVastExtensions;

    /**
     * Create an {@link AdCreativeHolder} that is not presently associated with any {@link VastAdData} representation.
     * @param parent the parent node.
     * @param client the http client used to retrieve an {@link AdDocument} if access to an external entity is needed.
     */
    public AdCreativeHolderNode(final AdInfoNode parent, final AdHttpClient client) {
        this(parent, client, null);
    }

    /**
     * Create an {@link AdCreativeHolder} that is associated with a {@link VastAdData} representation.
     * @param parent the parent node.
     * @param client the http client used to retrieve an {@link AdDocument} if access to an external entity is needed.
     * @param adData the {@link VastAdData} representation.
     */
    public AdCreativeHolderNode(final AdInfoNode parent, final AdHttpClient client, @Nullable final VastAdData adData) {
        mParent = Preconditions.checkNotNull(parent);
        mHttpClient = Preconditions.checkNotNull(client);

        if (null != adData) {
            // A null extension list is replaced by an empty one so getAdSkipInfo can loop without
            // a null check.
            mVastExtensions = MoreObjects.firstNonNull(adData.getExtensions(), Collections.<VastExtension>emptyList());

            final List<? extends VastCreativeHolder> creativeHolder;
            if (adData instanceof VastInline) {
                mInline = (VastInline) adData;

                // Since this is the inline there can be no wrapper left to resolve in this path.
                mExternalResolved = true;
                creativeHolder = mInline.getCreatives();
            } else if (adData instanceof VastWrapper) {
                mWrapper = (VastWrapper) adData;
                mExternalUri = mWrapper.getVASTAdTagURI();
                creativeHolder = mWrapper.getCreatives();
            } else {
                // Any other ad data subclass makes the check below throw NullPointerException.
                creativeHolder = null;
            }

            Preconditions.checkNotNull(creativeHolder);

            // Each holder contributes at most one creative; an id is read only from inline or
            // wrapper creative holders and otherwise stays null.
            for (final VastCreativeHolder vastCreativeHolder : creativeHolder) {
                String id = null;
                if (vastCreativeHolder instanceof VastInlineCreative) {
                    id = ((VastInlineCreative) vastCreativeHolder).getId();
                } else if (vastCreativeHolder instanceof VastWrapperCreative) {
                    id = ((VastWrapperCreative) vastCreativeHolder).getId();
                }
                // The type checks run in the order linear, non-linear, companion; a creative
                // matching none of them is skipped without error.
                if (vastCreativeHolder.getCreative() instanceof VastWrapperLinear) {
                    final VastWrapperLinear adLinear = (VastWrapperLinear) vastCreativeHolder.getCreative();
                    mLinearCreatives.add(CreativeLinear.create(this, mHttpClient, adLinear, id));
                } else if (vastCreativeHolder.getCreative() instanceof VastWrapperNonLinearAds) {
                    final VastWrapperNonLinearAds adNonLinearAds = (VastWrapperNonLinearAds) vastCreativeHolder
                            .getCreative();
                    mNonLinearCreatives.add(new CreativeNonLinearAds(this, mHttpClient, adNonLinearAds, id));
                } else if (vastCreativeHolder.getCreative() instanceof VastCompanionAds) {
                    final VastCompanionAds adCompanionAds = (VastCompanionAds) vastCreativeHolder.getCreative();
                    // The flag tells the companion group whether it came from an inline ad.
                    mCompanionCreatives.add(new CreativeCompanionAds(this, mHttpClient, adCompanionAds, (null != mInline)
                            , id));
                }
            }

            mErrors = adData.getErrors();
        } else {
            // Without ad data there are no creatives, extensions or errors, and the holder counts
            // as unresolved with no URI.
            mVastExtensions = Collections.emptyList();
        }
    }

    @Nullable
    public AdSkipInfo getAdSkipInfo() {
        // Only the first SKIPPABLE extension is used; null means no such extension exists.
        for (final VastExtension ext : mVastExtensions) {
            if (VastExtensionType.SKIPPABLE.equals(ext.getExtensionType())) {
                final VastExtensionSkipOffset skipOffset = ext.getSkipOffset();
                // Missing parts default to zero: a skippable extension without skip offset or
                // minimum length gives AdSkipInfo(false, 0, 0).
                final boolean showTimer = skipOffset != null ? skipOffset.getShowTimer() : false;
                final long skipOffsetDuration = skipOffset != null ?
                        skipOffset.getOffsetVal().getTotalMilliseconds() : 0;
                final long minAdLength = ext.getMinAdLength() != null ?
                        ext.getMinAdLength().getTotalMilliseconds() : 0;
                return new AdSkipInfo(showTimer, skipOffsetDuration, minAdLength);
            }
        }
        return null;
    }

    @Nonnull
    public List<CreativeCompanionAds> getCompanionCreatives() {
        return mCompanionCreatives;
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    public List<Creative> getCreatives(final CreativeType type) {
        // An unknown or null type yields the immutable empty list.
        List<Creative> result = Collections.emptyList();

        if (type == CreativeType.linear) {
            // Linear and non-linear requests hand back the internal list through an unchecked
            // cast, so callers share the live list.
            result = (List<Creative>) (List<?>) mLinearCreatives;
        } else if (type == CreativeType.nonlinear) {
            result = (List<Creative>) (List<?>) mNonLinearCreatives;
        } else if (type == CreativeType.companion) {
            // Companions are flattened into a new list: groups of two and three companions give
            // five entries.
            result = Lists.newLinkedList();
            for (final CreativeCompanionAds compAds : mCompanionCreatives) {
                result.addAll(compAds.getCompanions());
            }
        }
        return result;
    }

    @Override
    public List<Creative> getDisplayableCreatives() {
        // Order is linear, then non-linear, then companions; a companion group is tested as a
        // whole and, if displayable, all its companions are added.
        final List<Creative> result = Lists.newLinkedList();

        for (final Creative c : mLinearCreatives) {
            if (c.isDisplayable()) {
                result.add(c);
            }
        }
        for (final Creative c : mNonLinearCreatives) {
            if (c.isDisplayable()) {
                result.add(c);
            }
        }
        for (final CreativeCompanionAds c : mCompanionCreatives) {
            if (c.isDisplayable()) {
                result.addAll(c.getCompanions());
            }
        }

        return result;
    }

    /**
     * @return the external uri or null if this holder doesn't represent a VastWrapper.
     */
    @Nullable
    @VisibleForTesting
    URI getExternalUri() {
        return mExternalUri;
    }

    @Nonnull
    public List<CreativeLinear> getLinearCreatives() {
        return mLinearCreatives;
    }

    @Nonnull
    public List<CreativeNonLinearAds> getNonLinearCreatives() {
        return mNonLinearCreatives;
    }

    @Nonnull
    public AdInfoNode getParent() {
        return mParent;
    }

    /**
     * @return the vast extensions associated with this creative holder.
     */
    @Nonnull
    public List<VastExtension> getVastExtensions() {
        return mVastExtensions;
    }

    @Override
    public boolean hasRequiredCompanion() {
        boolean result = false;
        for (final CreativeCompanionAds ca : mCompanionCreatives) {
            // True when any group requires something other than none; once true, the || skips the
            // remaining getAdsRequired calls.
            result = result || (ca.getAdsRequired() != VastCompanionAds.AdsRequired.none);
        }
        return result;
    }

    @Override
    public boolean hasUnresolvedEntities() {
        return !mExternalResolved;
    }

    @Override
    public void resolveExternalEntities() throws AdException {
        // Does nothing once resolved, so repeat calls make no request.
        if (!mExternalResolved) {
            // This also catches holders built without ad data.
            if (null == mExternalUri) {
                throw new AdResolutionException("The external uri of a wrapper is null.");
            }

            // The cycle check runs before any request, so a redirect loop fails without fetching
            // again.
            if (checkForCycles()) {
                throw new AdResolutionException("Cycle in wrapper resolution");
            }
            // Parsing or network failures propagate from here and leave mExternalResolved false,
            // so the call can be retried.
            final AdDocument externalDoc = AdDocument.retrieveAdDocument(mHttpClient, mExternalUri);
            if (null != externalDoc.getAdPod()) {
                // The fetched pod is added under the parent as one subtree, while each buffet ad
                // becomes a separate child.
                getParent().addChild(externalDoc.getAdPod());
            }

            if (null != externalDoc.getAdBuffet()) {
                for (final AdInfoNode buffetChild : externalDoc.getAdBuffet()) {
                    getParent().addChild(buffetChild);
                }
            }

            mExternalResolved = true;
        }
    }

    @Override
    public void sendError(final AdInfoErrorCode errorCode, final Duration timeOffset, final URI assetUri)
            throws AdNetworkException {
        // No error URIs means no beacon and no exception.
        if (null != mErrors) {
            mHttpClient.sendVastBeacon(mErrors, timeOffset, assetUri, errorCode);
        }
    }

    @Override
    public void sendImpression(final Duration timeOffset, final URI assetUri) throws AdNetworkException {
        // The flag is set before sending, so a later call does not send again even if this send
        // throws.
        if (!mImpressionSent.getAndSet(true)) {
            // Inline data is preferred; with neither set, firstNonNull throws
            // NullPointerException.
            final VastAdData adData = MoreObjects.firstNonNull((VastAdData) mInline, mWrapper);
            mHttpClient.sendVastBeacon(adData.getImpressions(), timeOffset, assetUri);
        }
    }

    @Override
    public String toString() {
        // Shows only which kind of ad data is present and the list sizes.
        return MoreObjects.toStringHelper(this.getClass())
                .add("Wrapper", mWrapper != null)
                .add("Inline", mInline != null)
                .add("Linear Count", mLinearCreatives.size())
                .add("NonLinear Count", mNonLinearCreatives.size())
                .add("Companion Count", mCompanionCreatives.size())
                .toString();
    }

    /**
     * Checks if a circular redirection is taking place.
     * @return true if a cycle was detected.
     */
    @VisibleForTesting
    boolean checkForCycles() {
        // Starts as true so that the only path to false is a callOnParentsAndThrow call that
        // completes without a CycleFoundException.
        boolean cycleFound = true;

        try {
            // A fresh detector per check means URIs recorded by earlier checks are not kept.
            getParent().callOnParentsAndThrow(new RedirectCycleDetector());
            cycleFound = false;
        } catch (final CycleFoundException e) {
            // Cycle is found, so default cycleFound true is correct.
        }

        return cycleFound;
    }

    /**
     * Helper class to check for cycles in wrapper redirection.
     */
    private static class RedirectCycleDetector implements AdInfoNode.ThrowingParentCaller<CycleFoundException> {

        /**
         * Holds the external URIs met during one check; seeing the same URI twice, for example A,
         * B, then A again, throws.
         */
        Set<URI> mSeenUris = Sets.newHashSet();

        @Override
        public void call(final AdInfoNode adInfo) throws CycleFoundException {
            // Nodes without a creative holder add nothing to the set.
            if (null != adInfo.getCreativeHolder()) {
                if (mSeenUris.contains(adInfo.getCreativeHolder().getExternalUri())) {
                    throw new CycleFoundException();
                }
                mSeenUris.add(adInfo.getCreativeHolder().getExternalUri());
            }
        }
    }

    /**
     * Checked exception used only to stop the calls as soon as a repeated URI is found.
     */
    private static class CycleFoundException extends Exception {

        private static final long serialVersionUID = 8958673571457503425L;
    }
}
