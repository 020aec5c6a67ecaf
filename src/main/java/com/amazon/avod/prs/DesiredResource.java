package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.Resource;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The playback resources a client asks for.
 */
public interface DesiredResource {
    @Nonnull
    Set<Resource> getDesiredResourcesSet();
}
