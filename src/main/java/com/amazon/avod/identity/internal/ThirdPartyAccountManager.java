/*
 * Builds the options Bundle for third-party sign-in from the device's default locale. The locale
 * is first mapped to a table key, with Japanese-language locales becoming Locale.JAPAN. It is then
 * looked up in a fixed table of four locales, falling back to the US entry when there is no match.
 * The chosen SignInParams builds a registration bundle with UI options, its domain and a nested
 * request-parameter bundle carrying the language and assoc handle.
 */
package com.amazon.avod.identity.internal;

import android.os.Bundle;

import com.amazon.avod.util.DLog;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Handles actions related to third party sign in.
 */
public class ThirdPartyAccountManager {
    /**
     * Lookup uses exact Locale equality, so language and country must both match. For example,
     * Locale.CANADA (en_CA) has no entry and gets the US parameters.
     */
    private static final ImmutableMap<Locale, SignInParams> SIGN_IN_PARAMS =
            ImmutableMap.<Locale, SignInParams>builder()
            .put(Locale.US, new SignInParams("amazon.com", "YOUR_ASSOC_HANDLE_US"))
            .put(Locale.UK, new SignInParams("amazon.co.uk", "YOUR_ASSOC_HANDLE_UK"))
            .put(Locale.GERMANY, new SignInParams("amazon.de", "YOUR_ASSOC_HANDLE_DE"))
            .put(Locale.JAPAN, new SignInParams("amazon.co.jp", "YOUR_ASSOC_HANDLE_JP"))
            .build();
    /**
     * SIGN_IN_PARAMS is declared above, so it is already built when this static initializer runs.
     */
    private static final SignInParams DEFAULT_SIGN_IN_PARAMS = SIGN_IN_PARAMS.get(Locale.US);

    @Nonnull
    private static Locale getParamsKey(@Nonnull final Locale locale) {
        // Any locale with the Japanese language uses the Japan sign-in parameters.
        if (Objects.equal(locale.getLanguage(), Locale.JAPAN.getLanguage())) {
            return Locale.JAPAN;
        }

        // Non-Japanese locales are returned unchanged, so their country part decides whether the
        // table has a match.
        return locale;
    }

    /**
     * @return A {@link Bundle} of options that is applicable for 3P sign in.
     */
    @Nonnull
    public Bundle createRegistrationOptionsBundleFor3P() {
        final Locale deviceLocale = Locale.getDefault();
        final Locale paramsKey = getParamsKey(deviceLocale);

        // firstNonNull needs the default to be non-null, which holds while the table keeps its
        // Locale.US entry.
        final SignInParams signInParams = MoreObjects.firstNonNull(SIGN_IN_PARAMS.get(paramsKey), DEFAULT_SIGN_IN_PARAMS);

        DLog.logf("Create registration options: device locale %s converted to %s", deviceLocale, signInParams);
        // The device locale, not the mapped key, is passed on. For example, a plain "ja" locale
        // gets the JAPAN parameters but still sends "ja" as its language.
        return signInParams.createRegistrationBundle(deviceLocale);
    }

    private static class SignInParams {
        private final String mDomain;
        private final String mAssocHandle;

        private SignInParams(@Nonnull final String domain, @Nonnull final String assocHandle) {
            // A null argument fails here, and since every instance is created in the static table,
            // that failure happens at class initialization.
            mDomain = Preconditions.checkNotNull(domain, "domain");
            mAssocHandle = Preconditions.checkNotNull(assocHandle, "assocHandle");
        }

        private Bundle createAuthPortalBundle(@Nonnull final Locale locale) {
            final Bundle authPortalBundle = new Bundle();
            // Locale.toString yields forms such as "en_US" or "ja".
            authPortalBundle.putString("language", locale.toString());
            authPortalBundle.putString("openid.assoc_handle", mAssocHandle);
            return authPortalBundle;
        }

        public Bundle createRegistrationBundle(@Nonnull final Locale locale) {
            final Bundle registrationBundle = new Bundle();
            registrationBundle.putString("com.amazon.identity.ap.pageid", "amzn_device_common_dark");

            registrationBundle.putInt("splashscreen_resource", android.R.color.background_dark);

            registrationBundle.putSerializable("progressbar_state",
                    MAPAccountManager.AuthPortalActivityUIOptions.ProgressBarState.SPINNER_MEDIUM);

            registrationBundle.putSerializable("progressbar_position",
                    MAPAccountManager.AuthPortalActivityUIOptions.ScreenPosition.CENTER_CENTER);

            registrationBundle.putString("com.amazon.identity.ap.domain", mDomain);

            registrationBundle.putBundle("com.amazon.identity.ap.request.parameters", createAuthPortalBundle(locale));
            return registrationBundle;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("domain", mDomain)
                    .add("assocHandle", DLog.maskString(mAssocHandle))
                    .toString();
        }
    }
}
