package com.amazon.atvplaybackresource;

import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Parser map functions that pick the parser for a PRS error by its type field, which names the
 * error's class.
 */
public class ParserConstants {
    //@formatter:off
    public static final ParserMapFunction<PRSException> PRSEXCEPTION_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<PRSException>newBuilder()
            .addMatch(PRSCacheLoadShedException.Parser.class, "type", "PRSCacheLoadShedException")
            .addMatch(PRSConcurrencyException.Parser.class, "type", "PRSConcurrencyException")
            .addMatch(PRSDependencyException.Parser.class, "type", "PRSDependencyException")
            .addMatch(PRSFairPlayLicenseChallengeException.Parser.class, "type", "PRSFairPlayLicenseChallengeException")
            .addMatch(PRSGeoIpException.Parser.class, "type", "PRSGeoIpException")
            .addMatch(PRSInvalidRequestException.Parser.class, "type", "PRSInvalidRequestException")
            .addMatch(PRSOwnershipException.Parser.class, "type", "PRSOwnershipException")
            .addMatch(PRSResourceShedException.Parser.class, "type", "PRSResourceShedException")
            .addMatch(PRSRightsAndPoliciesException.Parser.class, "type", "PRSRightsAndPoliciesException")
            .addMatch(PRSTermsAndConditionsException.Parser.class, "type", "PRSTermsAndConditionsException")
            .addMatch(PRSWidevine2LicenseDeniedException.Parser.class, "type", "PRSWidevine2LicenseDeniedException")
            .build();
    //@formatter:on
}
