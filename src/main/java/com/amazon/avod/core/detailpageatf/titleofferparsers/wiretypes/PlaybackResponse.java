/*
 * Top-level shape of a playback response, pairing the acquisition actions with the parental
 * restriction entries, and both fields stay null unless set.
 */
package com.amazon.avod.core.detailpageatf.titleofferparsers.wiretypes;

import com.amazon.avod.core.detailpageatf.ParentalRestrictionsWireModel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Wire type model for /playback request.
 */
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
    justification = "POJO for ObjectMapper")
public class PlaybackResponse {
    public AcquisitionActions acquisitionActions;
    // Can be passed straight to RestrictionsOfferTransformer.convert, which accepts a null list
    // and skips null or incomplete entries.
    public List<ParentalRestrictionsWireModel> parentalRestrictions;
}
