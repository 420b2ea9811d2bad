// Stand-in for the EventBus library's @Subscriber annotation: the library is not served.
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the EventBus library's annotation (the library is not served): marks a method of
 * one parameter that EventBus.post calls for events posted under the same tag.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
    String tag() default "";
}
