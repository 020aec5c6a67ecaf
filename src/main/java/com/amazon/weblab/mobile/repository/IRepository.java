package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;
import java.util.Set;

/**
 * The treatments a client keeps, for one session, with a backup that survives restarts. A kept
 * treatment is validated until {@link #invalidateAllWeblabs()} marks it otherwise. Not thread safe:
 * the client locks around it.
 */
public interface IRepository {
    /** Drops every treatment. */
    void clear();

    /**
     * @return true if the weblab is kept and validated
     */
    boolean containsValidatedWeblab(String weblab);

    SessionInfo getSessionInfo();

    /**
     * @return a copy of the weblab's treatment
     * @throws IllegalArgumentException if the weblab is not kept
     */
    TreatmentAssignment getTreatmentAssignment(String weblab) throws IllegalArgumentException;

    /**
     * @return a new set of the names of the weblabs kept
     */
    Set<String> getWeblabNames();

    /**
     * @return true if a backup exists that {@link #restore()} can read
     */
    boolean hasBackup();

    /** Marks every treatment as no longer validated, keeping them. */
    void invalidateAllWeblabs();

    /**
     * Keeps the treatments, validated, replacing kept ones of the same weblabs.
     */
    void pushAll(Map<String, TreatmentAssignment> assignments, CustomerInfo customerInfo);

    void removeWeblab(String weblab);

    /**
     * Replaces the kept treatments and session with those of the backup.
     */
    void restore() throws MobileWeblabException;

    /**
     * Writes the backup.
     */
    void save() throws MobileWeblabException;

    void setApplicationVersion(String applicationVersion);

    void setSessionInfo(SessionInfo sessionInfo);

    /**
     * Sets the weblab's keep-in-cache time to now; no-op if the weblab is not kept.
     */
    void updateKeepInCacheDateInMillis(String weblab);
}
