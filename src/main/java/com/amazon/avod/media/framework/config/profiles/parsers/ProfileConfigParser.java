/*
 * Turns raw configuration strings into typed values through three nested parsers, for String,
 * Integer and Boolean results. Each parser's static getResultParser creates one shared instance on
 * its first call and stores it in a static field of the outer class. Later calls return that same
 * object, whatever type argument is asked for. Callers get a parser there, then pass parse a
 * non-null string; a null input throws from the precondition check.
 */
package com.amazon.avod.media.framework.config.profiles.parsers;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 *  Core parser class for JSON String based configuration value parsing.
 */
public class ProfileConfigParser {

    /**
     * Each field stays null until the matching getResultParser first runs; the wildcard type lets
     * one stored object serve every T, and it is cast back on return.
     */
    private static StringProfileResultParser<?> STRING_RESULT_PARSER_INSTANCE;
    private static IntProfileResultParser<?> INT_RESULT_PARSER_INSTANCE;
    private static BooleanProfileResultParser<?> BOOLEAN_RESULT_PARSER_INSTANCE;

    /**
     * Parser for String Config values.
     */
    public static class StringProfileResultParser<T extends String> implements ProfileResultParser<T> {

        private StringProfileResultParser(){}

        /**
         * @return String Result Parser Instance.
         */
        public static <T extends String> StringProfileResultParser<T> getResultParser(){
            if(STRING_RESULT_PARSER_INSTANCE == null){
                STRING_RESULT_PARSER_INSTANCE = new StringProfileResultParser<T>();
            }

            // The unchecked cast holds up because parse hands back its input unchanged.
            return (StringProfileResultParser<T>) STRING_RESULT_PARSER_INSTANCE;
        }
        @Override
        public T parse(@Nonnull final String input) {
            Preconditions.checkNotNull(input, "input");
            return (T)input;
        }
    }

    /**
     * Parser for Integer Config values.
     */
    public static class IntProfileResultParser<T extends Integer> implements ProfileResultParser<T> {
        private IntProfileResultParser(){}

        /**
         * Creates an IntProfileResultParser.
         */
        public static <T extends Integer> IntProfileResultParser<T> getResultParser(){
            if(INT_RESULT_PARSER_INSTANCE == null){
                INT_RESULT_PARSER_INSTANCE = new IntProfileResultParser<T>();
            }
            return  (IntProfileResultParser<T>) INT_RESULT_PARSER_INSTANCE;
        }
        @Override
        public T parse(@Nonnull final String input) {
            Preconditions.checkNotNull(input, "input");
            // Starts as null so that a failed parse returns null instead of throwing.
            T result = null;
            try {
                // For example "42" gives 42, while "4.2" or "abc" throw NumberFormatException,
                // which is logged below.
                result = (T)Integer.valueOf(input);
            } catch (final NumberFormatException nfe) {
                DLog.logf("Error in parsing value: %s", input);
            }
            return result;
        }
    }

    /**
     * Parser for Boolean Config values
     */
    public static class BooleanProfileResultParser<T extends Boolean> implements ProfileResultParser<Boolean> {

        private BooleanProfileResultParser(){}

        /**
         * @return Boolean Object parser for the config.
         */
        public static <T extends Boolean> BooleanProfileResultParser<T> getResultParser(){

            if(BOOLEAN_RESULT_PARSER_INSTANCE == null){
                BOOLEAN_RESULT_PARSER_INSTANCE =  new BooleanProfileResultParser<T>();
            }
            return (BooleanProfileResultParser<T>)BOOLEAN_RESULT_PARSER_INSTANCE;
        }
        @Override
        public T parse(@Nonnull final String input) {
            Preconditions.checkNotNull(input, "input");
            // Boolean.valueOf yields true only for "true" in any letter case; "yes", "1" or "" all
            // give false.
            return (T)Boolean.valueOf(input);
        }
    }
}
