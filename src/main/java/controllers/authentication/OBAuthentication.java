/*
 * Marks a controller class or method so Play runs OBAuthenticationAction first; modes default to
 * none, and mandatory defaults to true.
 */
package controllers.authentication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import play.mvc.With;

@With(OBAuthenticationAction.class)
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OBAuthentication {

    OBAuthenticationMode[] authenticationMode() default {};

    boolean isMandatory() default true;
}
