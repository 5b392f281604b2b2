package com.obderex.parser.irc;

import android.content.Context;

import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageFormatter;
import com.obderex.parser.MessageParser.ParserFunction;
import com.obderex.utils.IgnoreService.IgnoredUser;
import com.obderex.utils.IgnoreService.IgnoredUserInfo;
import com.google.common.collect.Iterables;

import java.util.Locale;

/**
 * Handles /ignore. An optional word starting with a dash selects listing (l), removal (r) and
 * which message kinds (p, c, n, i) apply, and a nick may follow. parse checks the word layout,
 * then either lists ignored users or adds or removes entries through the server's ignore service,
 * and echoes each result as an info line. Malformed input gets a usage error in the current view.
 * The chain always ends here.
 */
class MessageParserIgnore implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/ignore "));
    }

    /**
     * Turns the kind letters into a bit mask: p=1, c=2, n=4, i=8. Every other character, including
     * the dash, l and r, adds nothing. For example "-rpn" gives 1|4 = 5 and "-lc" gives 2. The
     * caller passes only words that start with a dash.
     */
    private int parseFlags(String strFlags)
    {
        assert (strFlags.startsWith("-"));

        int flags = 0;
        for(int i = 0; i < strFlags.length(); ++i)
        {
            switch(strFlags.charAt(i))
            {
                case 'p':
                    flags |= 1;
                    break;

                case 'c':
                    flags |= 2;
                    break;

                case 'n':
                    flags |= 4;
                    break;

                case 'i':
                    flags |= 8;
                    break;
            }
        }
        return flags;
    }

    public String parse(Server server, Channel channel, String message)
    {
        // /ignore -lrcnpi nick
        // /ignore -lc
        // /ignore -l
        // /ignore -rpn toto

        String[] params = message.split(" ", 3);
        // 15 sets all four kind bits and is the default when no kind is named.
        int flags = 15;
        boolean list = false;
        boolean remove = false;
        String nick;

        // No parameter? That's bad...
        if(params.length > 1)
        {
            if(!params[1].startsWith("-"))
            {
                // there are no flags, get all possibilites
                remove = false;
                list = false;
                flags = 15;
            }
            else
            {
                // A word such as "-x", with no known letter and neither l nor r, leaves flags at
                // 0.
                flags = parseFlags(params[1]);

                list = (params[1].indexOf('l') >= 0);   // list flag?
                remove = (params[1].indexOf('r') >= 0); // remove or add?
                if((list || remove) && flags == 0)      // no message type flag given?
                {
                    // set to default
                    flags = 15;
                }
            }

            // With two words, the second is either a bare option word, which only list or remove
            // may use without a nick, or a bare nick, which is ignored for all kinds.
            if(params.length == 2)
            {
                if(params[1].startsWith("-"))
                {
                    // no nick?
                    if(!list && !remove)
                    {
                        // Usage: /ignore [-lrcnpi] nick
                        server.addMessageToCurrentView(MessageFormatter.formatError("Usage: /ignore [-lrcnpi] nick"));
                        return null;
                    }

                    // A null nick stands for every ignored user matching the kinds. It is used
                    // below by list or by remove-all.
                    nick = null;
                }
                else
                {
                    nick = params[1];
                }
            }
            else
            {
                // Three words need an option word first, so "/ignore nick extra" is rejected.
                if(params[1].startsWith("-"))
                {
                    // get nick
                    nick = params[2];
                }
                else
                {
                    // Usage: /ignore [-lrcnpi] nick
                    server.addMessageToCurrentView(MessageFormatter.formatError("Usage: /ignore [-lrcnpi] nick"));
                    return null;
                }
            }
        }
        else
        {
            server.addMessageToCurrentView(MessageFormatter.formatError("Usage: /ignore [-lrcnpi] nick"));
            return null;
        }

        if(list)
        {
            listIgnoredUsers(server, flags);
        }
        else
        {
            Context context = server.getContext();
            // List was handled above, so a null nick here always comes with remove, and this
            // clears the kinds in flags for every ignored user.
            if(nick == null)
            {
                if(remove)
                {
                    Iterable<IgnoredUserInfo> iterable = server.getIgnoreService().setAllUsersUnignored(flags);

                    if(iterable != null)
                    {
                        for(IgnoredUserInfo info : iterable)
                        {
                            server.addMessageToCurrentView(MessageFormatter.formatInfo(info.toString(context)));
                        }
                    }
                }
            }
            else
            {
                // Passes !remove together with the kinds mask, so "/ignore -rp nick" asks to
                // unignore nick for kind 1 only.
                IgnoredUserInfo info = server.getIgnoreService().setUserIgnored(new ProtectedName(nick), !remove, flags);
                if(info != null)
                {
                    server.addMessageToCurrentView(MessageFormatter.formatInfo(info.toString(context)));
                }
            }
        }

        return null;
    }

    /**
     * Prints the ignored users that match flags, one "name: kinds" line each, between a header
     * line and a footer line built from the list label. If the service returns null or no users, a
     * single empty-list notice is printed instead.
     */
    private void listIgnoredUsers(Server server, int flags)
    {
        Iterable<IgnoredUser> itUsers = server.getIgnoreService().getUserIgnoredList(flags);
        Context context = server.getContext();

        if(itUsers == null || Iterables.size(itUsers) == 0)
        {
            server.addMessageToCurrentView(MessageFormatter.formatInfo(context.getString(R.string.irc_list_empty)));
            return;
        }

        server.addMessageToCurrentView(MessageFormatter.formatInfo("[" + context.getString(R.string.irc_cmd_list)));

        for(IgnoredUser user : itUsers)
        {
            server.addMessageToCurrentView(MessageFormatter.formatInfo(user.getName().getName(true) + ": " + user.flagsToString(context)));
        }

        server.addMessageToCurrentView(MessageFormatter.formatInfo("/" + context.getString(R.string.irc_cmd_list) + "]"));
    }
}
