/*
 * Typed Play request-attribute keys for the host context, user, bearer token and session ID, each
 * keyed by a fixed string. The private constructor means the class is only a holder for these
 * constants.
 */
package com.drarotro.common.request;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.users.OBUser;

import play.libs.typedmap.TypedKey;

/**
 * Request attributes set by the authentication action.
 */
public final class OBAttrs {

    public static final TypedKey<HostContext> OB_CONTEXT = TypedKey.create("obContext");
    public static final TypedKey<OBUser> USER = TypedKey.create("user");
    public static final TypedKey<String> TOKEN = TypedKey.create("token");
    public static final TypedKey<String> SESSION_ID = TypedKey.create("sessionID");

    private OBAttrs() {
    }
}
