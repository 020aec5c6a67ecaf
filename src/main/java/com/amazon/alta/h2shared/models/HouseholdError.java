package com.amazon.alta.h2shared.models;

/**
 * Why a household request failed. Carried by name in {@link H2Response}.
 */
public enum HouseholdError {
    /** No more specific reason is known. */
    UNKNOWN,
    /** The household service could not be reached. */
    SERVICE_UNAVAILABLE,
    /** The request named a user the household does not have. */
    USER_NOT_FOUND,
    /** The caller may not make this request. */
    NOT_AUTHORIZED
}
