/*
 * Declares an account data store whose reads, writes and record storage are left to subclasses.
 * Its few concrete methods only route work to the abstract ones: a membership check reads the
 * account set, and map writes go either one entry at a time through putEntry or as one record
 * through storeRecord.
 */
package com.amazon.identity.auth.device.storage;

import android.accounts.Account;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AccountStore {
    public interface SuccessCallback {
        public abstract void onSuccess();
    }

    public abstract String getString(String str, String str2);

    public abstract Account getAccountByName(String str);

    public abstract void putValue(String str, String str2, String str3);

    public abstract String getValue(String str, String str2);

    public abstract Set<String> getAccounts();

    /**
     * Fetches the full account set on every call and tests whether it contains the given name.
     */
    public boolean hasAccount(String str) {
        return getAccounts().contains(str);
    }

    public abstract void removeAccount(String str);

    public abstract String getProperty(String str, String str2);

    /**
     * Calls putEntry once per map entry, in the map's iteration order; an empty map writes
     * nothing.
     */
    public void putValues(String str, Map<String, String> map) {
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> next = it.next();
            putEntry(str, next.getKey(), next.getValue());
        }
    }

    public abstract void putEntry(String str, String str2, String str3);

    /**
     * Sends the whole map in one storeRecord call, leaving the record's second field null, instead
     * of one putEntry per key as putValues does.
     */
    public final void putEntries(String directedId, Map<String, String> userData) {
        storeRecord(new AccountRecord(directedId, null, userData));
    }

    @Deprecated
    public abstract void setValueLegacy(String str, String str2, String str3);

    public abstract void storeRecord(AccountRecord accountRecord);

    public abstract boolean tryStoreRecordWithKeys(String str, AccountRecord accountRecord, SuccessCallback successCallback, List<String> list);

    public abstract boolean tryStoreRecord(String str, AccountRecord accountRecord, SuccessCallback successCallback);

    public abstract Set<String> getUserKeys();

    public abstract String getDeviceSnapshot();

    public abstract void clearAll();

    public abstract void initialize();

    public abstract void setup();
}
