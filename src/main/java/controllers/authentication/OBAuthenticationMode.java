/*
 * Authentication modes: ANY covers all of them, and ANY_WITHOUT_SESSION covers basic auth and API
 * key but not bearer token.
 */
package controllers.authentication;

public enum OBAuthenticationMode {
    BASIC_AUTH, API_KEY, BEARER_TOKEN, ANY_WITHOUT_SESSION, ANY;

    boolean contain(OBAuthenticationMode mode){
        return mode == this || this == ANY || (this == ANY_WITHOUT_SESSION && (mode == BASIC_AUTH || mode == API_KEY));

    }

}
