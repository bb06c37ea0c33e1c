/*
 * Marker annotation without elements, allowed only on method declarations.
 */
package com.calnovia.auth.interception;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
public @interface RequiresDynamicPermission {
}
