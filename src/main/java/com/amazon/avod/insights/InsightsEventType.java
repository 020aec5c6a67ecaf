/*
 * Defines the two Insights event kinds, each with a display name and a block id, and looks a kind
 * up by its display name.
 */
package com.amazon.avod.insights;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum InsightsEventType {
    ERROR("Error", "errorEventInfo"),
    PAGE_LOAD("PageLoad", "pageLoadEventInfo");

    private final @Nonnull String mName;
    private final @Nonnull String mBlockId;

    InsightsEventType(final @Nonnull String name,
                      final @Nonnull String blockId) {

        mName = Preconditions.checkNotNull(name, "name");
        mBlockId = Preconditions.checkNotNull(blockId, "blockId");
    }

    public @Nonnull
    String getName() {
        return mName;
    }

    public @Nonnull
    String getBlockId() {
        return mBlockId;
    }

    /**
     * Does a linear, case-sensitive match on the display name: "PageLoad" gives PAGE_LOAD, while
     * "pageload" or null gives null, because equals(null) is false.
     */
    public static @Nullable
    InsightsEventType fromString(final @Nullable String name) {
      for (InsightsEventType type : InsightsEventType.values()){
          if (type.getName().equals(name)) {
              return type;
          }
      }
      return null;
    }
}
