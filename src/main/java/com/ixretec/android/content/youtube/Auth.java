/*
 * Holds one shared HTTP transport and one JSON factory as static constants.
 * YoutubeSearchRepository passes both to YouTube.Builder on every search, so all requests reuse
 * the same two objects.
 */
package com.ixretec.android.content.youtube;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

public class Auth
{
    /**
     * Define a global instance of the HTTP transport.
     */
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    /**
     * Define a global instance of the JSON factory.
     */
    public static final JsonFactory JSON_FACTORY = new JacksonFactory();
}
