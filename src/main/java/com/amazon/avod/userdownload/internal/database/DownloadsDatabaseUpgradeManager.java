/*
 * Sets up the upgrade path for the downloads SQLite database by registering one upgrade action per
 * version step with the SequentialUpgradeManager base class. The constructor passes each action
 * the app services that step needs. Before handing an upgrade to the base class, the overridden
 * upgrade method logs the column names the download table has at that moment, so the log shows the
 * schema as it stood before any step ran.
 */
package com.amazon.avod.userdownload.internal.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.upgrade.SequentialUpgradeManager;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom10To11;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom11To12;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom12To13;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom13To14;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom14To15;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom15To16;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom16To17;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom17To18;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom18To19;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom19To20;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom1To2;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom20To21;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom21To22;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom22To23;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom23To24;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom2To3;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom3To4;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom4To5;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom5To6;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom6To7;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom7To8;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom8To9;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom9To10;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;

import javax.annotation.Nonnull;

public class DownloadsDatabaseUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase>
{
    /**
     * Each register key is the version the action upgrades from, so key 17 holds the 17-to-18
     * action. Only four steps take dependencies: appUidManager goes to the 6-to-7 step,
     * deviceProperties to the 10-to-11 and 17-to-18 steps, and context and downloadLocationConfig
     * only to the 17-to-18 step.
     */
    public DownloadsDatabaseUpgradeManager(final @Nonnull Context context,
            final @Nonnull AppUidManager appUidManager,
            final @Nonnull DeviceProperties deviceProperties,
            final @Nonnull DownloadLocationConfig downloadLocationConfig)
    {
        register(1, new DownloadsDBUpgradeActionFrom1To2());
        register(2, new DownloadsDBUpgradeActionFrom2To3());
        register(3, new DownloadsDBUpgradeActionFrom3To4());
        register(4, new DownloadsDBUpgradeActionFrom4To5());
        register(5, new DownloadsDBUpgradeActionFrom5To6());
        register(6, new DownloadsDBUpgradeActionFrom6To7(appUidManager));
        register(7, new DownloadsDBUpgradeActionFrom7To8());
        register(8, new DownloadsDBUpgradeActionFrom8To9());
        register(9, new DownloadsDBUpgradeActionFrom9To10());
        register(10, new DownloadsDBUpgradeActionFrom10To11(deviceProperties));
        register(11, new DownloadsDBUpgradeActionFrom11To12());
        register(12, new DownloadsDBUpgradeActionFrom12To13());
        register(13, new DownloadsDBUpgradeActionFrom13To14());
        register(14, new DownloadsDBUpgradeActionFrom14To15());
        register(15, new DownloadsDBUpgradeActionFrom15To16());
        register(16, new DownloadsDBUpgradeActionFrom16To17());
        register(17, new DownloadsDBUpgradeActionFrom17To18(context, deviceProperties, downloadLocationConfig));
        register(18, new DownloadsDBUpgradeActionFrom18To19());
        register(19, new DownloadsDBUpgradeActionFrom19To20());
        register(20, new DownloadsDBUpgradeActionFrom20To21());
        register(21, new DownloadsDBUpgradeActionFrom21To22());
        register(22, new DownloadsDBUpgradeActionFrom22To23());
        // The last step ends at version 24, the same version DownloadsTable and
        // DownloadDisplayMessagesTable pass when building their current columns, constraints and
        // indexes.
        register(23, new DownloadsDBUpgradeActionFrom23To24());
    }

    /**
     * @param database The database to obtain columns for.
     * @return A string containing all the column names of the download table.
     */
    private String getColumnNames(final SQLiteDatabase database)
    {
        // Selects every row of the download table only so the cursor exposes its column names; the
        // null argument means the query has no selection arguments.
        final Cursor cursor = database.rawQuery("SELECT * FROM " + DownloadsTable.TABLE_NAME, null);
        final String columnNamesString;
        // Joins the cursor's column names with commas and no spaces, in the order the cursor
        // reports them, for example "_id,offer_asin,user_id".
        columnNamesString = Joiner.on(',').join(cursor.getColumnNames());
        // The cursor is closed once its column names have been read into the string, since only
        // the names are needed.
        cursor.close();
        return columnNamesString;
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Runs before super.upgrade so the logged columns reflect the database at oldVersion, not
        // after the registered actions have changed it.
        DLog.logf("DWNLD DB Columns prior to upgrading the DownloadsDatabase: %s", getColumnNames(db));
        // Passes the same database and version range to the base class unchanged, so this override
        // only adds the log line.
        super.upgrade(db, oldVersion, newVersion);
    }

}
