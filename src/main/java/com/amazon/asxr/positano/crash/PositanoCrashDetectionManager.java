/*
 * Starts the crash detection library with the device type and id, a stub access-token helper, a
 * null metrics factory, a fixed production domain and the given context. The helper that setup
 * returns is kept in a static field. The lock makes concurrent setup calls run one at a time, and
 * each call replaces the stored helper.
 */
package com.amazon.asxr.positano.crash;

import android.content.Context;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.client.metrics.NullMetricsFactory;
import com.amazon.device.crashmanager.CrashDetectionHelper;
import com.amazon.device.crashmanager.Domain;
import com.amazon.device.crashmanager.DomainChooser;
import com.amazon.device.utils.OAuthHelper;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/** Facilitates initializing the Crash Detection library. */
public class PositanoCrashDetectionManager {

  private static final Object sSetupLock = new Object();

  @GuardedBy("sSetupLock")
  private static CrashDetectionHelper sCrashDetectionHelper;

  /**
   * Sets up the Crash Detection library.
   */
  public static void setupCrashDetection(
          final @Nonnull Context context,
          final @Nonnull DeviceProperties deviceProperties) {
    synchronized (sSetupLock) {
      sCrashDetectionHelper =
              CrashDetectionHelper.setUpCrashDetection(
              deviceProperties.getDeviceTypeId(),
              deviceProperties.getDeviceId(),
              new EmptyOAuthHelper(),
              new NullMetricsFactory(),
              new ProdDomainChooser(),
              context,
              true);
    }
  }

  private static class EmptyOAuthHelper implements OAuthHelper {
    @Override
    public String getAccessToken() {
      return "";
    }
  }

  /**
   * Always picks the production domain, so this setup has no way to choose another domain.
   */
  private static class ProdDomainChooser implements DomainChooser {
    @Override
    public Domain chooseDomain() {
      return Domain.PROD;
    }
  }
}
