package com.obderex.events;

import android.net.Uri;

import com.obderex.irc.Server;

/**
 * Event to launch a server connection.
 * Either launched with a server id, or a server data object.
 * The id stays -1 unless the uri carries an id parameter.
 */
public class LaunchServerConnectionEvent {

    /**
     * Stays -1 for the data constructor and for any uri without a numeric id.
     */
    public int id = -1;
    public Server.Data data;

    public LaunchServerConnectionEvent(Server.Data data)
    {
        this.data = data;
    }

    /**
     * Creates a new event from an uri.
     * @param uri Should either follow the irc://host:port/#channel scheme or irc://host?id=x
     */
    public LaunchServerConnectionEvent(Uri uri)
    {
        // A non-irc scheme or an empty host returns early, leaving data null and id -1.
        if(!uri.getScheme().equalsIgnoreCase("irc") || uri.getHost() == null || uri.getHost().length() == 0)
            return;

        String id = null;

        try {
            // Android's Uri throws on query access for opaque uris, so only hierarchical ones are
            // asked.
            if(uri.isHierarchical())
                id = uri.getQueryParameter("id");
        } catch (UnsupportedOperationException e) {}

        if(id == null) {
            data = new Server.Data();
            data.setName(uri.getHost());
            data.setAddress(uri.getHost());
            data.setPort(uri.getPort() > 0 ? uri.getPort() : 6667);
        } else {
            try {
                // A non-numeric id leaves id at -1 and data null.
                this.id = Integer.parseInt(id);
            } catch (NumberFormatException e) {}
        }
    }
}
