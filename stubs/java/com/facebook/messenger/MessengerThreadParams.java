// Stand-in for the Messenger SDK's MessengerThreadParams: what Messenger tells the app about the
// thread it was opened from (see MessengerUtils.getMessengerThreadParamsForIntent).
package com.facebook.messenger;

import java.util.List;

public class MessengerThreadParams {

    public enum Origin {
        REPLY_FLOW,
        COMPOSE_FLOW,
        UNKNOWN
    }

    public final Origin origin;
    public final String threadToken;
    public final String metadata;
    public final List<String> participants;

    public MessengerThreadParams(Origin origin, String threadToken, String metadata, List<String> participants) {
        this.origin = origin;
        this.threadToken = threadToken;
        this.metadata = metadata;
        this.participants = participants;
    }
}
