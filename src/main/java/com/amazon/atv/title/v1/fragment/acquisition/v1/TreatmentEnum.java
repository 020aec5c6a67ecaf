package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum TreatmentEnum
        implements NamedEnum {
  SUBSCRIPTION("SUBSCRIPTION"),
  RENTAL("RENTAL"),
  DISCOUNT("DISCOUNT");

  private final String strValue;

  private TreatmentEnum(String strValue1) {
    strValue = strValue1;
  }

  /**
   * Return the enum value that corresponds to the string value passed in, or null
   * if no such value.
   */
  @Nullable
  public static TreatmentEnum forValue(String val) {
    // A null argument throws NullPointerException here instead of returning null.
    Preconditions.checkNotNull(val);
    for (TreatmentEnum enumValue : values()) {
      // Matching is exact and case-sensitive, so "rental" returns null.
      if (enumValue.strValue.equals(val)) {
        return enumValue;
      }
    }
    return null;
  }

  /**
   * Return the string corresponding to the enum value.
   */
  public String getValue() {
    return strValue;
  }
}
