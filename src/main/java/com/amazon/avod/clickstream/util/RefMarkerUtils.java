package com.amazon.avod.clickstream.util;

import android.net.Uri;
import android.view.View;

import com.amazon.avod.clickstream.PageAction;
import com.amazon.avod.clickstream.RefMarkable;
import com.amazon.avod.clickstream.RefMarkerSource;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Helpful utilities for ref markers.
 */
public class RefMarkerUtils {
    
    /**
     * Both ids stay 0 until initialize runs. View.setTag(int, Object) throws
     * IllegalArgumentException for a key that is not an application resource id, so View tagging
     * needs initialize first. The fields are volatile so ids set on one thread are seen on others.
     */
    private static volatile int sRefMarkerId;
    private static volatile int sPageActionId;
    
    /**
     * Private constructor to prevent instantiation
     */
    private RefMarkerUtils() {
    }

    /**
     * Initializes the ids of the tags for RefMarker and PageAction that are set on Views.
     *
     * @param refMarkerTagId Id of the tag to hold the conventional ref marker String
     * @param pageActionTagId Id of the tag to hold the PageAction of the RefMarker
     */
    public static void initialize(final int refMarkerTagId, final int pageActionTagId) {
        sRefMarkerId = refMarkerTagId;
        sPageActionId = pageActionTagId;
    }
    
    /**
     * Sets the ref marker on a {@link View} using a keyed tag.
     *
     * @param view View to set the Ref Marker
     * @param refMarker String to set as the Ref Marker
     */
    @Deprecated
    public static void setRefMarker(@Nonnull final View view, final String refMarker) {
        view.setTag(sRefMarkerId, refMarker);
    }

    /**
     * Returns the RefMarker associated with a View or RefMarkerSource (or null if it's not available).
     *
     * @param source source to look for Ref Marker
     *
     * @return String holding the Ref Marker
     */
    @Deprecated
    public static String getRefMarker(final Object source) {
        // RefMarkerSource is checked first, so a View that also implements it reports its own
        // marker rather than its tag.
        if (source instanceof RefMarkerSource) {
            return ((RefMarkerSource)source).getRefMarker();
        } else if (source instanceof View) {
            // Throws ClassCastException if something other than a String was stored under this tag
            // id.
            return (String)((View)source).getTag(sRefMarkerId);
        }
        return null;
    }

    /**
     * Sets the PageAction on an object that implements {@link RefMarkable} or on a View.
     *
     * @param object Object to set the PageAction on
     * @param pageAction PageAction to be set on the object
     * @throws IllegalArgumentException if the object is neither a {@link RefMarkable} nor a View
     */
    @Deprecated
    public static void setPageAction(final Object object, final PageAction pageAction) {
        // RefMarkable is checked before View, so a View implementing it gets the call, not a tag.
        if (object instanceof RefMarkable) {
            ((RefMarkable)object).setPageAction(pageAction);
        } else if (object instanceof View) {
            ((View)object).setTag(sPageActionId, pageAction);
        } else {
            // A null object also ends up here, because instanceof is false for null.
            throw new IllegalArgumentException("Cannot set PageAction on " 
                    + ((object == null) ? "null" : object.getClass()));
        }
    }
    
    /**
     * Returns the PageAction associated with a RefMarkerSource or View, defaulting to CLICK.
     *
     * @param source source to look for Ref Marker
     * @return PageAction Page Action of the RefMarker
     */
    @Deprecated
    public static PageAction getPageAction(final Object source) {
        if (source instanceof RefMarkerSource) {
            PageAction result = ((RefMarkerSource)source).getPageAction();
            // CLICK is the fallback for a null result, a tag that is not a PageAction, and any
            // other source type, including null.
            return result != null ? result : PageAction.CLICK;
        } else if (source instanceof View) {
            Object result = ((View)source).getTag(sPageActionId);
            return result instanceof PageAction ? ((PageAction)result) : PageAction.CLICK;
        }
        return PageAction.CLICK;
    }

    @Nullable
    private static String trimUnderscores(@Nullable final String marker, final boolean stripLeading, final boolean stripTrailing) {
        String result = null;

        if (marker != null) {
            // All leading and then all trailing underscores are removed; inner ones are kept.
            // "__a_b__" becomes "a_b", and "___" becomes "".
            result = stripLeading ? marker.replaceAll("^_*", "") : marker;
            result = stripTrailing ? result.replaceAll("_*$", "") : result;
        }

        return result;
    }

    /**
     * Concatenates a sequence of markers by separating them with an underscore and trimming leading and trailing
     * underscores from each marker before joining them. Null markers and markers containing only underscores
     * (empty strings) are ignored. The goal is to create a ref marker string with a single underscore between terms.
     *
     * @param markers A sequence of ref markers to join in their given order
     * @return A single normalized ref marker with no leading or following underscore [never null]
     */
    @Nonnull
    public static String join(final @Nonnull Iterable<String> markers) {
        Preconditions.checkNotNull(markers, "markers");
        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (String marker : markers) {
            marker = trimUnderscores(marker, true, true);
            // Null and all-underscore markers are dropped so no doubled underscores appear: ["a_",
            // null, "__", "_b"] gives "a_b". No usable markers gives "".
            if (marker != null && !marker.isEmpty()) {
                builder.add(marker);
            }
        }
        return Joiner.on("_").join(builder.build());
    }

    /**
     * Concatenates two ref markers by separating them with an underscore, trimming trailing underscores from the
     * left marker and leading underscores from the right marker before joining them. Null markers and markers
     * containing only underscores (empty strings) are ignored.
     *
     * @param leftMarker First part of marker, can be null or an empty string
     * @param rightMarker Second part of marker, can be null or an empty string
     * @return A single ref marker with a single underscore between the parts [never null]
     */
    @Nonnull
    public static String join(final @Nullable String leftMarker, final @Nullable String rightMarker) {
        String normalizedLeft = trimUnderscores(leftMarker, false, true);
        String normalizedRight = trimUnderscores(rightMarker, true, false);
        // Only the joining edges are trimmed: "_a_" and "_b_" give "_a_b_". An empty side is
        // turned into null and skipped, so one side alone is returned without an underscore, and
        // two empty sides give "".
        return Joiner.on("_").skipNulls().join(Strings.emptyToNull(normalizedLeft), Strings.emptyToNull(normalizedRight));
    }

    /**
     * Appends a Ref Marker to a given URL String iff no RefMarker is already specified.
     * This takes care of finding out whether a Ref Marker is already provided inside the URL.
     *
     * @param refMarkerKey The key that identifies the ref marker in the URL
     * @param refMarker ref marker value
     * @param uriString String representation of the URI to modify
     *
     * @return Modified URI string with Ref marker appended iff there was not an existing ref marker query parameter.
     */
    public static String appendRefMarkerIfNecessary(final @Nonnull String refMarkerKey, final @Nonnull String refMarker, final @Nonnull String uriString) {
        Preconditions.checkNotNull(refMarkerKey, "refMarkerKey");
        Preconditions.checkNotNull(refMarker, "refMarker");
        Preconditions.checkNotNull(uriString, "uriString");

        // Uri.getQueryParameterNames throws UnsupportedOperationException for a non-hierarchical
        // URI such as "mailto:x".
        Uri uri = Uri.parse(uriString);
        String modifiedUri;

        Set<String> currentQueryParams = uri.getQueryParameterNames();
        int fragmentIndex = uriString.indexOf('#');
        String base = fragmentIndex >= 0 ? uriString.substring(0, fragmentIndex) : uriString;
        String fragment = fragmentIndex >= 0 ? uriString.substring(fragmentIndex) : "";
        if (currentQueryParams.isEmpty()) {
            modifiedUri = String.format("%s?%s=%s%s", base, refMarkerKey, refMarker, fragment);
        } else if (!currentQueryParams.contains(refMarkerKey)) {
            modifiedUri = String.format("%s&%s=%s%s", base, refMarkerKey, refMarker, fragment);
        } else {
            modifiedUri = uriString;
        }

        return modifiedUri;
    }
}
