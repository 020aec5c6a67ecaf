package com.amazon.avod.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.meta.TypeQualifier;
import javax.annotation.meta.TypeQualifierValidator;
import javax.annotation.meta.When;

/**
 * Indicates the type is either a positive number or invalid, represented by -1. Since Java doesn't have
 * unsigned integer types the use of this tag could be used to indicate that the value -1
 * indicates an error.
 */
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifier(applicableTo = Number.class)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.FIELD})
public @interface PositiveOrInvalid {
    class Checker implements TypeQualifierValidator<PositiveOrInvalid> {
        @Override
        public When forConstantValue(final PositiveOrInvalid positiveOrInvalid,
                                     final Object value) {
        
            final When when;
            if (!(value instanceof Number)) {
                when = When.NEVER;
            } else {
                final Number n = (Number)value;
                boolean success = false;
                if (n instanceof Long) {
                    // -1 is the only non-positive value accepted, as the invalid marker. 0 and -2
                    // give NEVER.
                    success = (n.longValue() > 0L || (n.longValue() == -1L));
                } else if (n instanceof Double) {
                    // Only exactly -1.0 passes among negatives, so -0.999 fails, and NaN fails
                    // both tests.
                    success = (n.doubleValue() > 0.0d || (n.doubleValue() == -1.0d));
                } else if (n instanceof Float) {
                    success = (n.floatValue() > 0.0f || (n.floatValue() == -1.0f));
                } else {
                    // Other Number types go through intValue, which truncates, so a BigDecimal of
                    // -1.5 becomes -1 and is accepted.
                    success = (n.intValue() > 0x00000000 || (n.intValue() == -1));
                }
                when = success ? When.ALWAYS : When.NEVER;
            }
            return when;
        }
    }
    When when() default When.ALWAYS;
}
