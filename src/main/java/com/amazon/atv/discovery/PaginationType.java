package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * An enum containing the values for PaginationType
 */
public enum PaginationType implements NamedEnum {
  /**
   * Paginates widgets
   */
  WIDGETS("widgets"),

  /**
   * Paginates items
   */
  ITEMS("items");

  private final String strValue;

  private PaginationType(final String strValue) {
    this.strValue = strValue;
  }

  /**
   * Parses a string representation of this enum.
   * @param str Enum string to parse.
   * @return the PaginationType whose string value matches, or null if none matches.
   */
  public static PaginationType forValue(final String str) {
    // A null string throws a NullPointerException instead of returning null.
    Preconditions.checkNotNull(str);
    for (final PaginationType current : PaginationType.values()) {
      // The match is exact and case-sensitive: "items" gives ITEMS, but "Items" gives null.
      if (current.strValue.equals(str)) {
        return current;
      }
    }
    return null;
  }

  @Override
  public String getValue() {
    // This is the lowercase wire form that forValue accepts.
    return strValue;
  }
}
