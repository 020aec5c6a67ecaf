package com.amazon.bolthttp.internal;

/**
 * Represents the type of thread on which a command should execute.
 */
public interface Affinity {
  /**
   * Commands with this affinity will execute on the Overlord.
   */
  final class OverlordAffinity implements Affinity {}

  /**
   * Commands with this affinity will execute on one of the Network threads.
   */
  final class NetworkAffinity implements Affinity {}

  /**
   * Commands with this affinity will execute on one of the CPU threads.
   */
  final class CPUAffinity implements Affinity {}

  /**
   * Commands with this affinity will execute on one of the Disk threads.
   */
  final class DiskAffinity implements Affinity {}
}
