/*
 * Resolves a message key through Play's MessagesApi and formats the arguments into it. An empty
 * language list is passed, so Play's default language choice applies instead of any request
 * language.
 */
package com.drarotro.easycapture.core.services.translation;

import com.drarotro.easycapture.context.HostContext;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import play.i18n.MessagesApi;

public class MessagesI18n implements IMessagesI18n {

    private final MessagesApi messagesApi;

    @Inject
    public MessagesI18n(@Assisted HostContext hostContext, MessagesApi messagesApi) {
        this.messagesApi = messagesApi;
    }

    @Override
    public String getMessage(String key, Object... args) {
        return messagesApi.preferred(List.of()).at(key, args);
    }
}
