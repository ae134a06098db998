/*
 * Contract for turning a message key and arguments into display text.
 */
package com.drarotro.easycapture.core.services.translation;

public interface IMessagesI18n {
    String getMessage(String key, Object... args);
}
