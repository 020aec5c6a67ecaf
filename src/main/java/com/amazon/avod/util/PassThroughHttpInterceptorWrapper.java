package com.amazon.avod.util;

import com.amazon.bolthttp.HttpInterceptor;

import javax.annotation.Nullable;

/**
 * The {@link HttpInterceptorWrapper} of regular builds: requests keep their own interceptor.
 */
public class PassThroughHttpInterceptorWrapper implements HttpInterceptorWrapper {
    @Nullable
    @Override
    public HttpInterceptor wrap(@Nullable final HttpInterceptor httpInterceptor) {
        return httpInterceptor;
    }
}
