/*
 * Subclass of MAPInformationProvider that adds no members and behaves as its parent.
 */
package com.amazon.asxr.positano.identity;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

public class ASXRMAPInformationProvider extends MAPInformationProvider {

}
