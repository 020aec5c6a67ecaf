/*
 * Gives access to the account store and reports whether it is ready.
 */
package com.amazon.identity.auth.device.storage;

public interface StorageProvider {
    AccountStore getAccountStore();
    
    boolean isReady();
}
