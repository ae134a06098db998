package com.drarotro.easycapture.core.services.scripting;

/** Where a script is evaluated: by the gateways it names, or in the server. */
public enum OBJSEngine {
    GATEWAY, SERVER
}
