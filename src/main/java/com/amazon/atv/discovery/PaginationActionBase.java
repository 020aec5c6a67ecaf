/*
 * Holds the fields shared by both pagination actions on top of Action: optional parameters and
 * substitution parameters, and a required api string. Subclass constructors pass their builder up,
 * and this constructor wraps the optional builder fields in Optionals and rejects a null api.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Abstract base class of the pagination actions, {@link PaginationAction} and {@link PaginationActionV2}.
 */

public abstract class PaginationActionBase extends Action {
  /**
   * Absent when the builder field was null, whether the JSON key was missing or held null.
   */
  public final Optional<ImmutableMap<String,String>> parameters;
  public final Optional<ImmutableList<SubstitutionParameter>> substitutionParameters;
  public final String api;


  protected PaginationActionBase(final Builder builder) {
    super(builder);
    parameters = Optional.fromNullable(builder.parameters);
    substitutionParameters = Optional.fromNullable(builder.substitutionParameters);

    // Guava's checkNotNull throws NullPointerException with this message when api is null, so no
    // instance exists without an api.
    api = Preconditions.checkNotNull(builder.api, "Unexpected null field: api");
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof PaginationActionBase)) {
      return false;
    }

    final PaginationActionBase other = (PaginationActionBase)obj;
    // Compares Action's fields through super.equals, then the three fields here; Objects.equal
    // treats two absent Optionals as equal.
    return super.equals(obj) &&
        Objects.equal(parameters, other.parameters) &&
        Objects.equal(substitutionParameters, other.substitutionParameters) &&
        Objects.equal(api, other.api);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), parameters, substitutionParameters, api);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("parameters", parameters)
        .add("substitutionParameters", substitutionParameters)
        .add("api", api)
        .toString();
  }


  /**
   * Parser similar to {@link JacksonJsonParserBase} to handle the change in the json contract if this type has sub-types.
   */
  @ThreadSafe
  public static class Parser extends PolymorphicJsonParser<PaginationActionBase> {

    public Parser(@Nonnull final ObjectMapper mapper) {
      // The choice of concrete subtype parser for a given JSON object is left to
      // PolymorphicJsonParser and the map function from ParserConstants.
      super(mapper, ParserConstants.PAGINATIONACTIONBASE_TYPE_PARSER_MAP_FUNCTION);
    }
  }

  @VisibleForTesting
  @NotThreadSafe
  public abstract static class Builder extends Action.Builder {
    /**
     * Null means absent for parameters and substitutionParameters, while api must be set before
     * build.
     */
    public ImmutableMap<String,String> parameters;
    public ImmutableList<SubstitutionParameter> substitutionParameters;
    public String api;
  }
}
