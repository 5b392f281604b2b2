/*
 * A Channel variant whose page is a query fragment keyed by its server's id and its own name,
 * cached in mFragment.
 */
package com.obderex.irc;

import com.obderex.fragment.PageFragment;
import com.obderex.fragment.QueryFragment;

public final class Query extends Channel {

    public Query(Server server) {
        super(server, false);
    }

    @Override
    public PageFragment newFragment() {
        mFragment = QueryFragment.newInstance(getServer().getId(), getName());
        return mFragment;
    }
}
