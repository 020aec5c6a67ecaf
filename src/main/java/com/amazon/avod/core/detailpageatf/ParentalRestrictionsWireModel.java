package com.amazon.avod.core.detailpageatf;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Wire type model of one parental restriction of a title, as the service sends it.
 */
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
    justification = "POJO for ObjectMapper")
public class ParentalRestrictionsWireModel {
    /**
     * What is restricted: playback, purchase or the details page.
     */
    public String action;
    /**
     * Why it is restricted.
     */
    public String reason;
    /**
     * The kind of restriction.
     */
    public String type;
    /**
     * Length of the PIN that lifts the restriction, if one does.
     */
    public Integer pinLength;
}
