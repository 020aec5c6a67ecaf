package com.amazon.avod.events;

/**
 * Processing priority of an event. Each processing round drains the priorities in declaration
 * order, highest first. Stored by ordinal, so the order of the constants must not change.
 */
public enum EventPriority {
    High,
    Medium,
    MediumLow,
    Low
}
