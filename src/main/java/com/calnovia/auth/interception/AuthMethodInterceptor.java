/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.calnovia.auth.interception;

public class AuthMethodInterceptor {
}
