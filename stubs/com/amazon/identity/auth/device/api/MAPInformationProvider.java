// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.MAPInformationProvider (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Read-only provider that tells other packages of the device which accounts are registered here:
 * one row per directed id, with a flag for the primary one.
 */
public class MAPInformationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final LocalAccountStore store = LocalAccountStore.get(getContext());
        final String primary = store.getPrimary();
        final MatrixCursor cursor = new MatrixCursor(new String[] {"directed_id", "is_primary"});
        for (final String directedId : store.getAccounts()) {
            cursor.addRow(new Object[] {directedId, directedId.equals(primary) ? 1 : 0});
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return "vnd.android.cursor.dir/vnd.map.account";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
