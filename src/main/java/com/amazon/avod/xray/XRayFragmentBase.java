/*
 * Holds the required FragmentVersion shared by fragment subclasses, along with a Generator that
 * writes fragments as JSON and a Parser that reads them. Generator writes version and then hands
 * the remaining fields to the legacy or swift fragment generator, chosen by the value's runtime
 * type. Parser leaves the choice of concrete subtype to PolymorphicJsonParser.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

public abstract class XRayFragmentBase {
  @Nonnull
  public final FragmentVersion version;

  /**
   * Subclass builders extend Builder, and a null version fails here with Guava's
   * NullPointerException.
   */
  protected XRayFragmentBase(@Nonnull Builder builder) {
    this.version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof XRayFragmentBase) {
      final XRayFragmentBase that = (XRayFragmentBase) obj;
      return Objects.equal(this.version, that.version);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(
        this.version
    );
  }

  @Override
  @Nonnull
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("version", version)
        .toString();
  }

  @VisibleForTesting
  @NotThreadSafe
  public abstract static class Builder {
    public FragmentVersion version;

    public Builder() {
    }
  }

  public static class Generator implements JacksonJsonGenerator<XRayFragmentBase> {
    private final EnumGenerator<FragmentVersion> mFragmentVersionGenerator = EnumGenerator.newGenerator(FragmentVersion.class);
    /**
     * Guava's memoizing supplier creates each subclass generator on first use and then reuses it,
     * so a value that matches neither subclass never creates one.
     */
    private final Supplier<XRayLegacyFragment.Generator> mXRayLegacyFragmentGenerator = Suppliers.memoize(new Supplier<XRayLegacyFragment.Generator>() {
      @Override
      public XRayLegacyFragment.Generator get() {
        return new XRayLegacyFragment.Generator();
      }
    });
    private final Supplier<XRaySwiftFragment.Generator> mXRaySwiftFragmentGenerator = Suppliers.memoize(new Supplier<XRaySwiftFragment.Generator>() {
      @Override
      public XRaySwiftFragment.Generator get() {
        return new XRaySwiftFragment.Generator();
      }
    });

    @Override
    public void generate(final XRayFragmentBase value, final JsonGenerator jsonGen) throws IOException {
      jsonGen.writeStartObject();
      // writeFields writes only the members, so subclass fields land inside the one object opened
      // and closed here.
      writeFields(value, jsonGen);
      jsonGen.writeEndObject();
    }

    public void writeFields(final XRayFragmentBase value, final JsonGenerator jsonGen)
        throws IOException {
      // version is always written first. Each instanceof check then adds one subclass's fields, so
      // a value of neither subclass produces an object that holds only version.
      jsonGen.writeFieldName("version");
      mFragmentVersionGenerator.generate(value.version, jsonGen);
      if (value instanceof XRayLegacyFragment) {
        mXRayLegacyFragmentGenerator.get().writeFields((XRayLegacyFragment) value, jsonGen);
      }
      if (value instanceof XRaySwiftFragment) {
        mXRaySwiftFragmentGenerator.get().writeFields((XRaySwiftFragment) value, jsonGen);
      }
    }
  }

  @ThreadSafe
  public static class Parser extends PolymorphicJsonParser<XRayFragmentBase>
  {
    public Parser(@Nonnull final ObjectMapper objectMapper)
    {
      // Subtype lookup comes from ParserConstants.XRAYFRAGMENTBASE_TYPE_PARSER_MAP_FUNCTION and is
      // handled by PolymorphicJsonParser; this class adds no parsing logic of its own.
      super(objectMapper, ParserConstants.XRAYFRAGMENTBASE_TYPE_PARSER_MAP_FUNCTION);
    }
  }
}
