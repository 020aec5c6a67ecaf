package com.amazon.avod.util;

import com.amazon.bolthttp.HttpInterceptor;

import javax.annotation.Nullable;

/**
 * Lets QA builds put their own interceptor around the one a request is built with.
 */
public interface HttpInterceptorWrapper {
    /**
     * @param httpInterceptor the request's interceptor, or null if it has none
     * @return the interceptor the request is to use, or null for none
     */
    @Nullable
    HttpInterceptor wrap(@Nullable HttpInterceptor httpInterceptor);
}
