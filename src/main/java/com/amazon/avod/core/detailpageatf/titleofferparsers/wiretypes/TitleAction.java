package com.amazon.avod.core.detailpageatf.titleofferparsers.wiretypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Base data type for an action. Provides common fields across all actions.
 */
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
    justification = "POJO for ObjectMapper")
public class TitleAction {
    // The Prime and TVOD transformers read only the first message.
    public List<String> messages;
    public String adTreatment;
    // All three offer transformers return null when the label is missing.
    public String label;
    public String videoQuality;
    /**
     * Description for the acquisition action.
     */
    public String purchaseButtonDescription;
    /**
     * Title for the acquisition action.
     */
    public String purchaseButtonText;
}
