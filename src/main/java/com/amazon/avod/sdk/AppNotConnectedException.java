/*
 * Checked throwable raised by SDK calls made while the service connection is down.
 */
package com.amazon.avod.sdk;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "NM_CLASS_NOT_EXCEPTION",
    justification = "cannot change name, already used in other libraries")
public class AppNotConnectedException extends Throwable { }
