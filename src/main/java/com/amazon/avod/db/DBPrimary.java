package com.amazon.avod.db;

import com.amazon.avod.identity.User;

import javax.annotation.Nonnull;

public class DBPrimary extends ADatabaseInstance {

    public static final String PRIMARY_DATABASE_NAME = "avod";

    /**
     * Raising this makes DBOpenHelper run onUpgrade on existing files. Lowering it reaches
     * onDowngrade, which fails.
     */
    public static final int PRIMARY_DATABASE_VERSION = 22;

    /**
     * Constructs an ADatabaseInstance object that is used to pass around table & database information in a condensed manner.
     *
     * @param user The {@link User} associated with this database instance.
     */
    public DBPrimary(@Nonnull final User user) {
        super(PRIMARY_DATABASE_NAME, PRIMARY_DATABASE_VERSION, Scope.USER_SHARED, user);
        addTable(ASINTable.getInstance());
        addTable(BookmarkCacheTable.getInstance());
        addTable(AudioLanguageAssetTable.getInstance());
    }

}
