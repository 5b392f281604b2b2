package com.obderex.view;

import android.content.Context;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;

public class ServerView extends ChannelView {

    public ServerView (Context context, Channel controller) {
        super (context, controller);
    }

    @Override
    public CharSequence getDisplayName () {
        String name = "" + getName ();
        return stateToColoredText (name);
    }

    /**
     * Ouvre une fenêtre privée.
     * Appelle <code>post</code> pour que tout s'exécute dans le même «Thread» que le GUI.
     * @param controller le contrôleur de la nouvelle fenêtre.
     * @param with l'utilisateur concerné.
     * @param show si la fenêtre doit s'afficher à l'écran.
     */
    public void createPV (final Channel controller, final ProtectedName with, final boolean show) {
        post (new Runnable () {
            public void run () {
                PVView cv = new PVView (getContext (), controller);
                String msg = ""
                    + getContext ().getString (R.string.ouverture_pv, with);
                cv.addMessageUI (msg);

                ObdeRex.getInstance ().updatePager ();

                if (show)
                    ObdeRex.getInstance ().changeView (cv);
            }
        });
    }

    /**
     * Ouvre un salon et l'affiche.
     * Appelle <code>post</code> pour que tout s'exécute dans le même «Thread» que le GUI.
     * @param controller le contrôleur du salon.
     * @param firstLine la première ligne affichée, ou null.
     */
    public void createChannel (final Channel controller, final String firstLine) {
        post (new Runnable () {
            public void run () {
                ChannelView cv = new ChannelView (getContext (), controller);
                if (firstLine != null)
                    cv.addMessageUI (firstLine);

                ObdeRex.getInstance ().updatePager ();
                ObdeRex.getInstance ().changeView (cv);
            }
        });
    }

    public void createChannelsList (final Channel controller, final String firstLine) {
        post (new Runnable () {
            public void run () {
                ChannelsListView cv = new ChannelsListView (getContext (), controller);
                cv.addMessageUI (firstLine);

                ObdeRex.getInstance ().updatePager ();
                ObdeRex.getInstance ().changeView (cv);
            }
        });
    }

    @Override
    public void setupWidgets () {
        super.setupWidgets ();
        getChannelLayout().setUserListEnabled(false);
    }

    @Override
    protected int getLayout () {
        return R.layout.server_layout;
    }

    @Override
    public void close () {
        if (!getController ().isLinked ())
            getServer ().getService ().removeServer (getServer ().getId ());
    }
}
