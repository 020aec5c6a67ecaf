package com.amazon.avod.playback.sye.events;

/**
 * Posted when the Sye player never reached its egress server, which is taken to mean that UDP
 * traffic is blocked on the device's network. The event carries nothing but its type.
 */
public class SyeUDPBlockEvent {
}
