package com.amazon.alta.h2shared.models;

/**
 * The stage of the household service that a {@link ServiceEndpoint} belongs to.
 */
public enum ServiceStage {
    PROD
}
