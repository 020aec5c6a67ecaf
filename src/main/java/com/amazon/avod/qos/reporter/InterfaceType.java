package com.amazon.avod.qos.reporter;

/**
 * The player interface elements whose showing and hiding is reported.
 */
public enum InterfaceType {
    Background,
    NextUpCard,
    Notification,
    SkipCard,
    Spinner,
    TrickPlay
}
