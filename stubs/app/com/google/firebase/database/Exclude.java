// Stand-in for the Firebase Realtime Database client (not served): marks a getter, setter or
// field that the in-memory database skips when it maps a bean to or from its stored maps.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
