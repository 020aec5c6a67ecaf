package com.amazon.avod.ads.api.internal;

import com.amazon.avod.ads.api.AdException;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdResolutionException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastAdData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node containing {@code AdInfo} data, and possibly child {@code AdInfoNode}s.
 */
public class AdInfoNode implements AdInfo {

    /**
     * Children are kept in insertion order. resolveExternalEntities may cut this list down to a
     * single child when the node is not an ad pod.
     */
    private final List<AdInfoNode> mChildren = Lists.newLinkedList();

    @VisibleForTesting
    protected AdCreativeHolderNode mInfoContainer = null;
    private AdInfoNode mParent = null;

    private final AdHttpClient mHttpClient;
    private final boolean mIsAdPod;
    private final String mAdId;
    private final String mAdServer;
    private final URI mErrorUri;

    private final int mSequence;

    public AdInfoNode(final AdHttpClient httpClient, final VastAd vastAd) {
        this(httpClient, vastAd, false);
    }

    public AdInfoNode(final AdHttpClient httpClient, final VastAd vastAd, final boolean isAdPod) {
        mHttpClient = Preconditions.checkNotNull(httpClient);
        mIsAdPod = isAdPod;

        // A node built without a VastAd is a pure container. It has no creative holder, id, server
        // or error URI, so only its children can supply displayable ads.
        if (vastAd != null) {
            mAdId = vastAd.getId();

            final VastAdData adData = vastAd.getAdData();

            mAdServer = adData.getAdSystem().getAdServer();

            // Only the first error URI is kept. A null or empty error list leaves it null, and
            // sendError then skips this node's own beacon.
            if (adData.getErrors() != null && !adData.getErrors().isEmpty()) {
                mErrorUri = adData.getErrors().get(0);
            } else {
                mErrorUri = null;
            }

            mInfoContainer = new AdCreativeHolderNode(this, mHttpClient, vastAd.getAdData());

            // A missing sequence becomes Integer.MAX_VALUE, the largest int, so it never ranks
            // below a sequenced ad.
            mSequence = Optional.fromNullable(vastAd.getSequence()).or(Integer.MAX_VALUE);
        } else {
            mAdId = null;
            mErrorUri = null;
            mSequence = Integer.MAX_VALUE;
            mAdServer = null;
        }
    }

    public AdInfoNode(final AdHttpClient httpClient, final boolean isAdPod) {
        this(httpClient, null, isAdPod);
    }

    @Nullable
    private URI getErrorUri() {
        return mErrorUri;
    }

    /**
     * Add an ad node to this ad info objects child nodes.  Will set the child's parent.
     */
    public void addChild(@Nonnull final AdInfoNode child) {
        // The parent link is overwritten without removing the child from any previous parent's
        // list.
        child.mParent = this;

        mChildren.add(child);
    }

    /**
     * Will call the given {@link ParentCaller#call} method on this ad info object, and then successively up the parents.
     *
     * @param caller A {@link ParentCaller} that will have its {@code call} method executed.
     */
    public void callOnParents(@Nonnull final ParentCaller caller) {
        // The caller runs on this node first, then on each ancestor up to the root, so the
        // recursion depth equals the depth of the tree.
        caller.call(this);

        if (mParent != null) {
            mParent.callOnParents(caller);
        }
    }

    /**
     * Will call the given {@link ThrowingParentCaller#call} method on this ad info object, and then successively up the parents.
     *
     * @param throwingCaller A {@link ThrowingParentCaller} that will have its {@code call} method executed.
     */
    public <T extends Exception> void callOnParentsAndThrow(@Nonnull final ThrowingParentCaller<T> throwingCaller) throws T {
        // An exception from any node stops the walk, and the ancestors above it are not called.
        throwingCaller.call(this);

        if (mParent != null) {
            mParent.callOnParentsAndThrow(throwingCaller);
        }
    }

    /**
     * Returns non-null {@link AdInfo} object for each {@link VastAd} that contains creative data that can be displayed.
     *
     * @return A non-null list (and possibly empty) that contains all of the possible displayable ad objects.
     */
    @Nonnull
    @Override
    public List<AdInfo> getDisplayableAds() {
        final List<AdInfo> displayableAds;

        // A pod is all-or-nothing: one unresolved entity anywhere in its subtree hides every ad
        // under it.
        if (isAdPod() && hasUnresolvedEntities()) {
            displayableAds = Collections.emptyList();
        } else if (mChildren.isEmpty() && mInfoContainer != null && !mInfoContainer.hasUnresolvedEntities()) {
            // Only a leaf with a fully resolved holder returns itself. A node with children never
            // does, and a childless node without a holder yields an empty list.
            displayableAds = Lists.<AdInfo>newArrayList(this);
        } else {
            displayableAds = Lists.newLinkedList();

            for (final AdInfoNode child : mChildren) {
                displayableAds.addAll(child.getDisplayableAds());
            }
        }

        return displayableAds;
    }

    @Nullable
    public AdInfoNode getParent() {
        return mParent;
    }

    /**
     * Get the skipping information specified on the parent of this {@code AdInfoNode}'s parent.
     */
    @Override
    public AdSkipInfo getParentSkipInfo() {
        // The skip info comes from the grandparent, not the parent. The result is null when there
        // are fewer than two ancestors or the grandparent has no holder.
        return mParent != null && mParent.getParent() != null && mParent.getParent().getCreativeHolder() != null
                ? mParent.getParent().getCreativeHolder().getAdSkipInfo() : null;
    }

    @Nonnull
    @Override
    public String getAdServer() {
        // This is null for nodes built without a VastAd.
        return mAdServer;
    }

    /**
     * Returns true if this node's creative holder or any of its children still has unresolved entities.
     */
    @Override
    public boolean hasUnresolvedEntities() {
        // This recurses through the whole subtree and stops at the first unresolved entity found.
        if (mInfoContainer != null && mInfoContainer.hasUnresolvedEntities()) {
            return true;
        }

        for (final AdInfo child : mChildren) {
            if (child.hasUnresolvedEntities()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Defines whether this node should be treated as an ad pod or not.
     *
     * Notes: An Ad Pod will never be returned from getDisplayableAds() unless all of its children have no unresolved entities.  If an Ad is not
     * an ad pod, then it will only keep one child if it has unresolved entities (the first resolved child, preferring one that is not an ad pod,
     * if there are any available).
     *
     * @return True if this node should be treated as an Ad pod.
     */
    @Override
    public boolean isAdPod() {
        return mIsAdPod;
    }

    @Nonnull
    @Override
    public String getAdId() {
        return mAdId;
    }

    /**
     * Will recursively attempt to resolve all unresolved entities of this node and its children.
     *
     * If this node is not an Ad Pod, only one resolved child without a required companion is kept, preferring one that is not an ad pod.
     *
     * @throws AdException if an unrecoverable error occurs.  If this node is an Ad Pod and one of its children fails to resolve, the last
     * exception thrown by a child will be thrown once all of the children have been attempted.  If this node is not an Ad Pod and no suitable
     * child is found, the last exception thrown by a child will be thrown, and if none were thrown, an {@link AdResolutionException} will be
     * thrown declaring that a suitable child node could not be found.
     */
    @Override
    public void resolveExternalEntities() throws AdException {
        // Only the most recent child failure is kept, and earlier ones are dropped.
        AdException error = null;

        if (mInfoContainer != null) {
            // Failures in this node's own holder propagate immediately, before any child is tried.
            mInfoContainer.resolveExternalEntities();
        }

        // This is re-checked after the holder resolves, so a fully resolved subtree skips the
        // child pass and keeps all of its children.
        if (hasUnresolvedEntities()) {
            for (final AdInfoNode child : mChildren) {
                try {
                    child.resolveExternalEntities();
                } catch (AdException adException) {
                    error = adException;
                }
            }

            // In a pod, every child has been attempted before the last error is thrown, and failed
            // children stay in the list.
            if (isAdPod()) {
                if (error != null) {
                    throw error;
                }
            } else {
                // This will cull out any nodes that failed.
                AdInfoNode resolvedChild = null;

                // Example: for children [podA, podB, adC, adD], all resolved and none needing a
                // companion, podA is taken first and then replaced by adC. Once a non-pod is
                // chosen it is never replaced.
                for (final AdInfoNode child : mChildren) {
                    if (child.hasUnresolvedEntities()) {
                        continue;
                    }

                    if (child.getCreativeHolder() == null ? !child.isAdPod() : child.getCreativeHolder().hasRequiredCompanion()) {
                        continue;
                    }

                    if (resolvedChild == null) {
                        resolvedChild = child;
                    }

                    if (resolvedChild.isAdPod() && !child.isAdPod()) {
                        resolvedChild = child;
                    }
                }

                // If no child qualifies, the error is thrown and the children are left untouched.
                if (resolvedChild == null) {
                    if (error != null) {
                        throw error;
                    }

                    throw new AdResolutionException("Could not find a suitable child node.");
                }

                // After this step the node has exactly one child, so later calls see only the
                // chosen one.
                mChildren.clear();
                mChildren.add(resolvedChild);
            }
        }
    }

    @Override
    public void sendError(final AdInfoErrorCode errorCode, final Duration playHead, final URI assetUri) throws AdNetworkException {
        // The error beacon goes to this node and every ancestor, each using its own error URI and
        // holder. Every beacon goes through this node's HTTP client.
        callOnParentsAndThrow(new ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode node) throws AdNetworkException {
                final URI errorUri = node.getErrorUri();

                if (errorUri != null) {
                    mHttpClient.sendVastBeacon(errorUri, playHead, assetUri, errorCode);
                }

                if (node.getCreativeHolder() != null) {
                    node.getCreativeHolder().sendError(errorCode, playHead, assetUri);
                }
            }
        });
    }

    /**
     * Will trigger any beacons from any parents.
     * {@inheritDoc}
     */
    @Override
    public void sendImpression(final Duration playHead, final URI assetUri) throws AdNetworkException {
        // An impression is recorded on this node's holder and on every ancestor's holder that
        // exists.
        callOnParentsAndThrow(new ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode node) throws AdNetworkException {
                if (node.getCreativeHolder() != null) {
                    node.getCreativeHolder().sendImpression(playHead, assetUri);
                }
            }
        });
    }

    @Override
    public List<Creative> getDisplayableCreatives() {
        // This requires a node built with a VastAd, because mInfoContainer is otherwise null.
        return mInfoContainer.getDisplayableCreatives();
    }

    @Override
    @Nullable
    public AdCreativeHolderNode getCreativeHolder() {
        return mInfoContainer;
    }

    public int getSequence() {
        return mSequence;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass()).add("Ad Pod", mIsAdPod).add("Children", mChildren.size()).toString();
    }

    /**
     * An interface that should be implemented when using the {@link #callOnParents} method.
     */
    public interface ParentCaller {
        void call(final AdInfoNode adInfoNode);
    }

    /**
     * An interface that should be implemented when using the {@link #callOnParentsAndThrow} method.
     */
    public interface ThrowingParentCaller<E extends Exception> {
        void call(@Nullable final AdInfoNode adInfoNode) throws E;
    }
}
