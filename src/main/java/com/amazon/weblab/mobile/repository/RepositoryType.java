package com.amazon.weblab.mobile.repository;

/**
 * Where a client keeps its treatments between runs.
 */
public enum RepositoryType {
    /** In a JSON file in the client's folder. */
    FILE
}
