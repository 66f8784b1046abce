/*
 * Abstracts a channel: fetch returns a string for a URI; send takes a message.
 */
package com.pridavo.sdk.common.http;

public interface HttpChannel {

    String fetch(String uri);

    void send(String message);

}
