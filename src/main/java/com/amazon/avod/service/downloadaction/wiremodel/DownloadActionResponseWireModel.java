package com.amazon.avod.service.downloadaction.wiremodel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Wire model for the downloadability service response.
 * Wire model only used as intermediate class for parsed data from service response.
 * Populated by the ObjectMapper.
 */
@SuppressFBWarnings(
        justification = "POJO for ObjectMapper",
        value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"}
)
public class DownloadActionResponseWireModel {
    // The parser reads only the first element. An empty list maps the title to absent.
    public List<DownloadActionWireModel> downloadAction;
}
