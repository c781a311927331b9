/*
 * Retrofit 1 reads the RestMethod meta-annotation at runtime, which is why retention is RUNTIME;
 * value is the relative path, as with GET.
 */
package com.symerex.client.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * Make a DELETE request that carries a body, which Retrofit's own DELETE does not allow.
 */
@Documented
@Target(METHOD)
@Retention(RUNTIME)
@RestMethod(value = "DELETE", hasBody = true)
public @interface DELETE_WITH_BODY {
    String value();
}
