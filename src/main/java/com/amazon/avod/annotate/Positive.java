/*
 * Defines a runtime-retained type qualifier for numeric methods, parameters, locals and fields,
 * plus a nested validator that judges one constant value: a non-Number gets When.NEVER, and a
 * Number gets When.ALWAYS only if it is above zero.
 */
package com.amazon.avod.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.meta.TypeQualifier;
import javax.annotation.meta.TypeQualifierValidator;
import javax.annotation.meta.When;

/**
 * Indicates the type is a positive number, i.e. greater than 0.
 */
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifier(applicableTo = Number.class)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.FIELD})
public @interface Positive {
    class Checker implements TypeQualifierValidator<Positive> {
        @Override
        public When forConstantValue(final Positive positive,
                                     final Object value) {
        
            final When when;
            if (!(value instanceof Number)) {
                when = When.NEVER;
            } else {
                final Number n = (Number)value;
                boolean success = false;
                if (n instanceof Long) {
                    success = (n.longValue() > 0L);
                } else if (n instanceof Double) {
                    success = (n.doubleValue() > 0.0d);
                } else if (n instanceof Float) {
                    success = (n.floatValue() > 0.0f);
                } else {
                    // Integer, Short, Byte and any other Number type fall through to intValue(),
                    // so a BigDecimal of 0.5 truncates to 0 and is judged NEVER.
                    success = (n.intValue() > 0x00000000);
                }
                when = success ? When.ALWAYS : When.NEVER;
            }
            return when;
        }
    }
    // Defaults to ALWAYS, so a bare @Positive asserts the value is always positive.
    When when() default When.ALWAYS;
}
