/*
 * Key pairing a server name with a protected channel name. Equality and hashing look only at
 * server and channel, so two elements match whatever their id or channelData.
 */
package com.obderex.fish;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;

class KeyManager$Element {
    Channel.Data channelData;
    ProtectedName channel;
    String server;
    int id;

    KeyManager$Element(String server, ProtectedName channel) {
        this.server = server;
        this.channel = channel;
        // Elements built without an id get -1.
        this.id = -1;
    }

    private KeyManager$Element(String server, ProtectedName channel, int id) {
        this.server = server;
        this.channel = channel;
        this.id = id;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        KeyManager$Element element = (KeyManager$Element) obj;
        if (!this.channel.equals(element.channel)) {
            return false;
        }
        return this.server.equals(element.server);
    }

    public int hashCode() {
        // Uses the same two fields as equals, so equal elements hash alike. Both methods need a
        // non-null server and channel on this element.
        return (this.server.hashCode() * 31) + this.channel.hashCode();
    }

    /**
     * Renders as "<server, channel>", for example "<srv, #chan>".
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<");
        stringBuilder.append(this.server);
        stringBuilder.append(", ");
        stringBuilder.append(this.channel);
        stringBuilder.append(">");
        return stringBuilder.toString();
    }
}
