package com.obderex.comparator;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;

import java.util.Comparator;

/**
 * Orders the channels of one server as the pager shows them: through the server's COMPARATOR on
 * their names, channels first, then queries, each alphabetically.
 */
public class ChannelComparator implements Comparator<Channel> {

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Channel lhs, Channel rhs) {
        // Both names go through the COMPARATOR of lhs's server, so the two channels must share a
        // server.
        return lhs.getServer().COMPARATOR.compare(new ProtectedName(lhs.getName()), new ProtectedName(rhs.getName()));
    }
}
