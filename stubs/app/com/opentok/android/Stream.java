// Stand-in for the OpenTok SDK's Stream (video call service not available here): one published
// stream in a session, with the session that published it.
package com.opentok.android;

import java.util.UUID;

public class Stream {
    final String streamId = UUID.randomUUID().toString();
    final Session owner;
    final PublisherKit publisher;

    Stream(Session owner, PublisherKit publisher) {
        this.owner = owner;
        this.publisher = publisher;
    }
}
