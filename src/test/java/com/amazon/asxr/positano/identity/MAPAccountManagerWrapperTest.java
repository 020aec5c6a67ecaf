/*
 * Registers a device account whose initial attributes carry a country of record, starts a local
 * web service with VideoServiceStandIn, and sends a GetAppStartupConfig request through
 * MAPAccountManagerWrapper. The customerConfig in the reply must carry that account's territory,
 * and every account is deregistered afterwards so later test classes find the device signed out.
 */
package com.amazon.asxr.positano.identity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.webservice.VideoServiceStandIn;

/**
 * The Positano client's request carries the registered account's access token: the web service (its stand-in, on
 * this machine) answers GetAppStartupConfig with that account's territory.
 */
@RunWith(RobolectricTestRunner.class)
public class MAPAccountManagerWrapperTest {
    @Test
    public void aRegisteredAccountsRequestGetsItsTerritory() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final MAPAccountManager accounts = new MAPAccountManager(context);
        final Bundle attributes = new Bundle();
        // The "COR" value "DE" is what both territory fields of the reply are checked against.
        attributes.putString("COR", "DE");
        final Bundle account = new Bundle();
        account.putString("authAccount", "client-test@example.com");
        account.putString("password", "secret");
        account.putBundle(MAPAccountManager.KEY_INITIAL_ATTRIBUTES, attributes);
        // get() blocks until registration ends, so the account exists before the request carries
        // its token.
        accounts.registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, account, null).get();
        // Started only after the account exists, and stopped in the finally block even when an
        // assertion fails.
        final VideoServiceStandIn service = VideoServiceStandIn.start();
        try {
            final JSONObject customerConfig = new JSONObject(new MAPAccountManagerWrapper(context).executeRequest(
                    service.getBaseUrl() + "/cdp/usage/v2/GetAppStartupConfig?version=1&customer=true"))
                    .getJSONObject("customerConfig");
            assertEquals("DE", customerConfig.getString("currentTerritory"));
            assertEquals("DE", customerConfig.getString("videoCountryOfRecord"));
        } finally {
            service.stop();
            // The device's accounts outlive a test class: leave it signed out for the others.
            for (final String registered : accounts.getAccounts()) {
                accounts.deregisterAccount(registered, null).get();
            }
        }
    }
}
