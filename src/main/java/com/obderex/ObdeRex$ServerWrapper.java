/*
 * Pairs a weakly held server with its channel map, or null when it has none.
 */
package com.obderex;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

class ObdeRex$ServerWrapper {
    public WeakReference<Server> server;
    public TreeMap<ProtectedName, Channel> channels;
}
