/*
 * Tracks the clients logged into one host context in a concurrent map keyed by token. register
 * creates an entry; getUserAlreadyConnected looks it up from a request's token and touches it;
 * cleanClientRegistered drops entries idle longer than a timeout. Sessions can be listed or
 * removed by session ID. The context's key pair is built lazily from its database on first
 * request.
 */
package com.drarotro.easycapture.context;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Session;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import play.mvc.Http;

/**
 * The clients connected to one host context (by bearer token) and the context's key pair.
 */
public class AuthenticationContext {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HostContext hostContext;
    private final Map<String, ElementRegistred> elements = new ConcurrentHashMap<>();
    private ContextCrypt contextCrypt;

    public AuthenticationContext(HostContext pHostContext) {
        hostContext = pHostContext;
    }

    /**
     * Thirty-two random bytes give a 43-character URL-safe Base64 string without padding.
     */
    public static String randomKey() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The token of an "Authorization: Bearer" header, null when there is none. */
    public String getTokenFromRequest(Http.Request req) throws OBException {
        String header = req.header(Http.HeaderNames.AUTHORIZATION).orElse("");
        // The scheme is matched case-insensitively: 'bearer abc' gives 'abc', while a blank token
        // or any other scheme gives null.
        String token = header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : "";
        return token.isEmpty() ? null : token;
    }

    public ElementRegistred register(OBUser user) {
        // Each call passes a new random key and UUID, so one user logged in twice holds two
        // entries.
        ElementRegistred element = new ElementRegistred(user, randomKey(), UUID.randomUUID().toString());
        elements.put(element.getToken(), element);
        return element;
    }

    public ElementRegistred getUserAlreadyConnected(String token) {
        ElementRegistred element = token == null ? null : elements.get(token);
        if (element != null) {
            element.touch();
        }
        return element;
    }

    public void cleanClientRegistered(Duration timeout) {
        // An entry is dropped once more than the timeout has passed since its last access. For
        // example, with 60 minutes, an entry last used 61 minutes ago goes.
        elements.values().removeIf(e -> System.currentTimeMillis() - e.getLastAccess() > timeout.toMillis());
    }

    public List<Session> getSessions() {
        return elements.values().stream().map(Session::new).toList();
    }

    public boolean removeSession(Session session) {
        // Removes every entry sharing the session ID and answers whether any went; a null session
        // or ID answers false.
        return session != null && session.getSessionID() != null
                && elements.values().removeIf(e -> e.getSessionID().equals(session.getSessionID()));
    }

    public boolean unregistredElement(String token) {
        return token != null && elements.remove(token) != null;
    }

    public List<ElementRegistred> getElementsRegistered() {
        // A snapshot copy, so later registrations or removals don't change the returned list.
        return List.copyOf(elements.values());
    }

    /**
     * Synchronized so that concurrent first uses build, and possibly store, only one key pair.
     */
    public synchronized ContextCrypt getContextCrypt() throws OBException {
        if (contextCrypt == null) {
            contextCrypt = new ContextCrypt(hostContext.getDatabase());
        }
        return contextCrypt;
    }
}
