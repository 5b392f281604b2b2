/*
 * Models one IRC server connection as a special Channel that owns its channel and query map, the
 * user's own identity, the capabilities the server announces, the FiSH and DH1080 keys, and the
 * socket lifecycle. connect() starts a thread running mConnectionRunnable, which creates the
 * SocketManager under mSocketLock; on success the registration handshake is sent, and the on*
 * methods turn incoming server events into view messages and state changes. The 005 reply fills
 * the channel-prefix and rank tables, and the end of the MOTD starts the ping timer, custom
 * commands, rejoins and auto-join. disconnect() sends QUIT, stops the connection thread and closes
 * the socket, and onConnectionClosed() resets the flags and may reconnect. mChannelsList is
 * guarded by synchronizing on itself, mSocketManager by mSocketLock, and the connect/disconnect
 * race by mConnectionLock.
 */
package com.obderex.irc;

import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.obderex.R;
import com.obderex.comparator.ChannelComparator;
import com.obderex.ctcp.CTCPHelper;
import com.obderex.db.Database;
import com.obderex.dh1080.KeyExchange;
import com.obderex.events.CacheChannelEvent;
import com.obderex.events.ClearChannelCacheEvent;
import com.obderex.events.InvalidateOptionsMenuEvent;
import com.obderex.events.RemoveChannelFromCacheEvent;
import com.obderex.events.RequestNewNickEvent;
import com.obderex.events.UpdatePagerEvent;
import com.obderex.events.UpdateTitleEvent;
import com.obderex.fish.Blowfish;
import com.obderex.fish.Key;
import com.obderex.fish.Utils;
import com.obderex.fragment.ChannelFragment;
import com.obderex.fragment.PageFragment;
import com.obderex.fragment.ServerFragment;
import com.obderex.notifications.NotificationData;
import com.obderex.notifications.NotificationFactory;
import com.obderex.parser.HostHandler;
import com.obderex.parser.MessageFormatter;
import com.obderex.parser.irc.MessageHandler;
import com.obderex.socket.SocketManager;
import com.obderex.socket.SocketManager.SocketConnected;
import com.obderex.theme.Theme;
import com.obderex.thread.PingAndTimeoutThread;
import com.obderex.utils.IgnoreService;
import com.obderex.utils.Utilities;
import com.obderex.utils.a.Base64Codec;
import com.obderex.utils.a.InvalidBase64Exception;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/** Cet objet représente un serveur. Il s'occupe de stocker les channels, de contenir toutes les infos à propos du serveur, et de gérer le socket. */
public class Server extends Channel
{
	/** Contient tous les channels, y compris les Query */
	TreeMap mChannelsList;

	/**
	 * Sorts map keys so that names passing isValidChannelName come before all others, such as
	 * queries; within each group ProtectedName's own ordering decides. For example "#android"
	 * against "bob" gives -1, so the channel sorts first.
	 */
	final public Comparator COMPARATOR = new Comparator<ProtectedName>()
	{
		public int compare(ProtectedName object1, ProtectedName object2)
		{
			// isValidChannelName returns false for null or empty names, so such keys fall into the
			// non-channel group.
			boolean isObject1ChannelName = isValidChannelName(object1);
			boolean isObject2ChannelName = isValidChannelName(object2);
			if (isObject1ChannelName && !isObject2ChannelName)
			return -1;

			else if (isObject2ChannelName && !isObject1ChannelName)
			return 1;

			else
			return object1.compareTo(object2);
		}
	};

	/** Gestionnaire de socket. */
	public SocketManager mSocketManager = null;

	/** Liste de HostHandler en attente */
	private LinkedList mHostHandlers = new LinkedList();

	/**
	 * The user's own User on this server. It is created in the constructor, and its nick changes
	 * through changeNick while registering and through onNickMe afterwards.
	 */
	private User mMe = null;
	/**
	 * Half the round trip of the last PING sent by ping(), in the units of
	 * CTCPHelper.getCurrentTimestamp(); it stays -1 until the first matching PONG arrives.
	 */
	private float mPingTime = -1;
	/**
	 * Created in onEndMOTD and cancelled in disconnect. It is null whenever no ping/timeout task
	 * is scheduled.
	 */
	private Timer mPingTimer = null;
	private Service mService = null;
	/**
	 * Set by setReconnectFlag while a connection still exists; onConnectionClosed consumes it and
	 * starts a new connection.
	 */
	private boolean mShouldReconnect = false;
	/**
	 * Body of the connection thread that connect() starts. It builds the SocketManager and lets
	 * that manager open the socket in its own thread.
	 */
	private Runnable mConnectionRunnable = new Runnable()
	{
		// Callbacks from the SocketManager; this one listener is reused by every manager this
		// runnable creates.
		SocketConnected mListener = new SocketConnected()
		{
			public void connectionSuccessfull()
			{
				// Registration must start as soon as the socket is up, so the handshake is sent
				// from the connect callback.
				sendConnectionHandshake();
			}
			public void connectionError()
			{
				// Errors are reported only while connected and not deliberately disconnecting.
				// mIsConnected becomes true only at the welcome reply, so errors during
				// registration are not reported here.
				if (mIsDisconnecting == false && mIsConnected)
				{
					addMessage(MessageFormatter.formatError(String.format(getContext().getString(R.string.connection_error), mData.getAddress())),
							4);
					disconnect(false);
				}
			}
		};
		@Override
		public void run()
		{
			// A manager is created only when none exists; otherwise the thread just clears
			// mConnectionThread and ends.
			if (mSocketManager == null)
			{
				// Taking mConnectionLock makes this check and disconnect's check-and-set of
				// mIsDisconnecting happen one after the other, never interleaved.
				mConnectionLock.lock();
				try
				{
					// A disconnect that came in before the socket existed cancels the attempt. The
					// flag is cleared so that a later connect or disconnect is not blocked by it.
					if (mIsDisconnecting)
					{
						mIsDisconnecting = false;
						mConnectionThread = null;
						return;
					}

					synchronized (mSocketLock)
					{
						// The field is assigned while holding mSocketLock, so send() and
						// onConnectionClosed see either no manager or a complete one. The
						// reconnect flag goes to this manager and is then reset for the next
						// attempt.
						mSocketManager = new SocketManager(Server.this, mData, mListener, new MessageHandler(Server.this), mIsReconnecting);
						mIsReconnecting = false;
						// The connection lock is released before the socket thread is spawned so
						// that a disconnect can proceed while connecting; the finally block
						// unlocks only if the lock is still held, which avoids a second unlock
						// that would throw IllegalMonitorStateException.
						mConnectionLock.unlock();
						mSocketManager.spawnConnectionThread();
					}
				} finally
				{
					if(mConnectionLock.isHeldByCurrentThread())
						mConnectionLock.unlock();
				}
			}
			// Clearing the reference lets connect() start a new thread next time.
			mConnectionThread = null;
		}
	};
	/**
	 * Passed to the next SocketManager created by the connection thread, then reset to false.
	 */
	boolean mIsReconnecting;
	ReentrantLock mConnectionLock = new ReentrantLock();
	/**
	 * Non-null while a connection attempt thread exists; connect() refuses to start a second one.
	 */
	Thread mConnectionThread;
	/**
	 * Guards mSocketManager: send, the connection thread, onConnectionClosed and
	 * waitForConnectionClosed all synchronize on it.
	 */
	Object mSocketLock = new Object();
	/**
	 * DH1080 exchanges in progress, keyed by the other party's name; every access synchronizes on
	 * the map.
	 */
	private HashMap mDHKeys = new HashMap();
	/**
	 * Blowfish keys per channel or query name, used to encrypt outgoing messages and decrypt
	 * topics; persisted by syncFiSHKeys on disconnect.
	 */
	private HashMap mFiSHKeys = new HashMap();
	/**
	 * True from the start of disconnect until onConnectionClosed, or until the connection thread
	 * cancels on seeing it.
	 */
	boolean mIsDisconnecting;
	/**
	 * Set only by the welcome reply (001) and cleared on disconnect or close.
	 */
	boolean mIsConnected = false;
	/**
	 * True from connect() until the welcome reply, a disconnect or the connection closing.
	 */
	private boolean mIsConnecting = false;
	static Pattern whoisUserPattern = Pattern.compile("");
	static Pattern whoisServerPattern = Pattern.compile("");
	static Pattern whoisIdlePattern = Pattern.compile("");
	/**
	 * Matches three space-separated fields, the last all digits; for "#chan bob 42" the groups are
	 * "#chan", "bob" and "42".
	 */
	static Pattern topicDatePattern = Pattern.compile("^([^ ]*) ([^ ]*) ([0-9]{1,})$");
	static Pattern namesReplyPattern = Pattern.compile("");
	static Pattern whoisPattern = Pattern.compile("");
	static Pattern genericChannelNamePattern = Pattern.compile("");

	/** Données de ce serveur. */
	Server.Data mData;

	/** Associe chaque mode utilisateur à son rang. */
	private Map mModeToRank;

	/** Contient tous les modes qui prennent un argument. */
	private String mModesWithArg;

	/** Regex permettant de détecter le nick dans le texte pour afficher une notification de highlight. */
	private Pattern mHLRegex;

	/** Ensemble de caractères supportés par le serveur comme damier de channel (#) */
	private HashSet mChannelsNamesStartWith;
	/**
	 * Rank symbols in the order the PREFIX token lists them; set to an empty list if the first 005
	 * line has no PREFIX.
	 */
	private ArrayList mValidRanks;
	/**
	 * Identity of the server: equals, hashCode, the fragment and the cache events all use it.
	 */
	private int mId;

	/**
	 * Shared cipher helper built with the server's charset; sendMessage, the topic handlers and
	 * the SASL exchange use it.
	 */
	private Blowfish mBlowfish;

	/** Infos relatives au service de 'ignore'. */
	private IgnoreService mIgnoreService;

	/**
	 * The constructor must build mMe before createHLRegex, which reads the nick. The channel map
	 * uses COMPARATOR, and the prefix set starts as '#' alone until CHANTYPES replaces it.
	 */
	public Server(Server.Data data, int id, Service service)
	{
		super(null, false);
		mData = data;
		mService = service;
		setServer(this);

		// session settings
		mMe = new User(mData.getNick(), mData.getAlternativeNick(), mData.getIdent(), "",
				Utilities.getPreferences().getString("preference_pseudo_realname", "Android IRC Client"), null);


		// The highlight regex is rebuilt on every nick change so that highlights follow the
		// current nick.
		createHLRegex();

		// init variables
		mChannelsList = new TreeMap(COMPARATOR);
		// Stays empty until a PREFIX token is parsed, so before that parseModes treats no mode as
		// a rank change.
		mModeToRank = new HashMap();
		mChannelsNamesStartWith = new HashSet();
		mChannelsNamesStartWith.add('#');
		mModesWithArg = "";

		setId(id);
		setName(mData.getAddress());

		// set-up blowfish
		mBlowfish = new Blowfish(mData.getCharset());
		// With authentication service 1 and SASL type 1 configured, the stored data is switched to
		// SASL type 0, so onAuthenticate takes the plain path for this server.
		if (mData.isUsingAuthenticationService() && mData.getAuthenticationService() == 1
				&& mData.getSASLAuthenticationType() == 1)
			mData.setSASLAuthenticationType(0);

		// set-up the ignore service
		mIgnoreService = new IgnoreService();
	}

	private void setId(int id)
	{
		mId = id;
	}

	/** Ajoute un HostHandler à la liste des gestionnaires en attente. */
	public void addHostHandler(HostHandler handler)
	{
		// Handlers queue in order; each RPL_USERHOST reply (302) is given to the oldest waiting
		// handler.
		mHostHandlers.add(handler);
	}

	/** Ajoute un message au channel courant. */
	public void addMessageToCurrentView(CharSequence message)
	{
		getService().addMessageToCurrentView(this, message);
	}

	/** Ajoute un message à tous les channels de ce serveur. */
	public void addMessageToAllChannels(CharSequence message, int level)
	{
		// Each channel and query gets the message, then the server view itself.
		synchronized (mChannelsList)
		{
			for (Map.Entry entry : ((Set<Map.Entry>) mChannelsList.entrySet()))
				((Channel) entry.getValue()).addMessage(message, level);
		}
		addMessage(message, level);
	}

	/** Envoie un NICK au serveur. */
	public void changeNick(String newNick)
	{
		// While registering, mMe and the highlight regex change at once; once connected they
		// change only when onNickMe runs. The NICK command is sent in both cases.
		newNick = User.cleanNick(newNick);
		if(mIsConnecting && mMe != null)
		{
			mMe.setNick(newNick);
			createHLRegex();
		}
		send("NICK " + newNick);
	}

	/** Dit si le channel existe déjà. */
	public boolean channelExists(ProtectedName channelName)
	{
		synchronized (mChannelsList)
		{
			return mChannelsList.containsKey(channelName);
		}
	}

	/** Démarre une connexion au serveur. */
	public void connect(boolean isReconnecting)
	{

		// Only one connection thread may exist. The server is shown unlinked until the welcome
		// reply links it, and the fragment's send button is enabled when a fragment exists.
		if(mConnectionThread == null)
		{

			Log.i("ObdeRex", "[IRCServer::connect()] Starting connection to "+ mData.getAddress());
			mIsConnecting = true;
			mIsReconnecting = isReconnecting;
			mConnectionThread = new Thread(mConnectionRunnable);
			mConnectionThread.start();
			setIsLinked(false);

			if(getAssociatedFragment() != null)
				getAssociatedFragment().enableSendButton(true, false);
		}
		else
			Log.e("ObdeRex", "[IRCServer::connect()] Thread already exists!");
	}

	/** Récupère un chan. */
	public Channel getChannel(ProtectedName name, boolean doEmitListChanged)
	{
		synchronized (mChannelsList)
		{
			return (Channel) mChannelsList.get(name);
		}
	}

	/** Déconnecte le serveur de manière propre. */
	public void disconnect(boolean doRemoveChannels)
	{
		// Empty reason, QUIT is sent, and the channels are kept or dropped according to the
		// argument.
		disconnect("", doRemoveChannels, true);
	}

	/**
	 * Does nothing unless connected or connecting. The steps run in this order: mark
	 * disconnecting, send QUIT while the socket is still open, interrupt the connection thread,
	 * close the socket, report, stop the timer, handle channels, stop logging, save keys, refresh
	 * the pager.
	 */
	public void disconnect(String reason, boolean doRemoveChannels, boolean doSendLogout)
	{
		if (mIsConnected || mIsConnecting)
		{
			mConnectionLock.lock();
			try
			{
				// A second call made while a disconnect is still running returns here, so the
				// teardown runs once.
				if (mIsDisconnecting)
					return;
				mIsDisconnecting = true;
			}
			finally
			{
				mConnectionLock.unlock();
			}

			// send the QUIT
			if (doSendLogout)
			logout();

			// kill the connection thread
			if (mConnectionThread != null)
			{
				mConnectionThread.interrupt();
				// Flags are cleared here only when a connection thread still exists; otherwise
				// onConnectionClosed clears them when the socket finishes closing.
				mIsConnected = mIsConnecting = false;
			}

			// close the socket and thread; not under mSocketLock, which the input thread's close
			// (holding the socket manager's lock) waits for in onConnectionClosed
			SocketManager socketManager;
			synchronized(mSocketLock)
			{
				// The manager is read under the lock but closed after releasing it, for the reason
				// given in the comment above.
				socketManager = mSocketManager;
			}
			if(socketManager != null)
				socketManager.closeConnection();

			// A reason such as "ping timeout" becomes " (ping timeout)" after the disconnect text;
			// an empty reason adds nothing.
			if (!reason.equals(""))
				reason = " (" + reason + ")";

			// show message
			CharSequence message = MessageFormatter.formatWithStars(getContext().getText(R.string.disconnected) + reason,
					Theme.get().getColor("disconnexion"));
			addMessageToCurrentView(message);
            // When the server view is not the current one, the message is also written to the
            // server view so that it stays in its history.
            if(!isCurrentController())
                addMessage(message, 4);

			// destroy the ping/timeout thread
			if (mPingTimer != null)
			{
				mPingTimer.cancel();
				mPingTimer.purge();
				mPingTimer = null;
			}

			// either drop all channels or keep them unlinked
			if (doRemoveChannels)
				removeAllChannels();
			else
			{
				// Kept channels are marked unlinked and kept on fling, so the rejoin step in
				// onEndMOTD sends JOIN for them after the next connection.
				synchronized (mChannelsList)
				{
					for (Map.Entry entry : (Set<Map.Entry>) mChannelsList.entrySet())
					{
						((Channel) entry.getValue()).setIsLinked(false);
						((Channel) entry.getValue()).setKeepOnFling(true);
					}
				}
			}

			// we keep this channel on fling
			setKeepOnFling(true);

			if(mLoggingEnabled)
				getLogger().stopLogging(true);

			// FiSH keys are written to the database before the connection ends.
			syncFiSHKeys();

			// refresh the pager
			EventBus.getDefault().post(new UpdatePagerEvent());
		}
	}

	/**
	 * For each FiSH key, the matching saved Channel.Data is found with indexOf on a Data built
	 * from the key's name, its key is updated and the row is stored. Keys for names that are not
	 * in the saved channel list are not persisted, and nothing happens when the server has no
	 * saved channels.
	 */
	private void syncFiSHKeys()
	{
		if(mData.getChannels() != null)
		{
			Database db = new Database(getContext());
			synchronized(mFiSHKeys)
			{
				for(Map.Entry entry : (Set<Map.Entry>) mFiSHKeys.entrySet())
				{
					int index = mData.getChannels().indexOf(new Channel.Data((ProtectedName) entry.getKey()));
					if(index >= 0)
					{
						Channel.Data data = mData.getChannels().get(index);
						data.setFiSHKey(((Key) entry.getValue()).getKey());
						db.insertOrUpdateChannel(data);
					}
				}
			}
		}
	}

	/** Compare deux serveur. */
	@Override
	public boolean equals(Object o)
	{
		// Two servers are equal exactly when their ids match; hashCode uses the same field.
		if(this == o)
			return true;
		if(o == null)
			return false;
		if(! (o instanceof Server))
			return false;

		Server other = (Server) o;
		return mId == other.mId;
	}

	/** Ajoute le damier au channelName. */
	public ProtectedName formatChannelName(ProtectedName channelName)
	{
		// Names that are already valid are returned unchanged. Others get the correction character
		// in front when it is above zero; for example "android" with '#' gives "#android", and
		// with the default '\0' the name is kept as it is.
		Server.Data data = mData;

		if (!isValidChannelName(channelName))
		{
			String correctionChar = "";

			if (data.getChannelCorrectionChar() > 0)
				correctionChar = String.valueOf(data.getChannelCorrectionChar());

			channelName = new ProtectedName(correctionChar + channelName.getName(true));
		}
		return channelName;
	}

	/** Retourne une liste triée des channels avec le query. */
	public ArrayList getChannelsList()
	{
		// Returns a new list sorted by ChannelComparator rather than by map order, so callers may
		// keep it without holding the lock.
		ArrayList channels;

		synchronized (mChannelsList)
		{
			channels = new ArrayList(mChannelsList.values());
			Collections.sort(channels, new ChannelComparator());
		}
		return channels;
	}

	/** Retourne les channels sous la forme d'une map à clé-valeur. */
	public TreeMap getChannels()
	{
		// Shallow copy: the map is new but the Channel objects are shared.
		synchronized (mChannelsList)
		{
			return (TreeMap) mChannelsList.clone();
		}
	}

	/**
	 * Matching uses getName() while the result holds getName(true); the list is sorted
	 * alphabetically, for example for "#a" it returns all names starting with "#a".
	 */
	public ArrayList getChannelsNameList(String startsWith)
	{
		synchronized (mChannelsList)
		{
			ArrayList toBeReturned = new ArrayList(mChannelsList.size());

			for (Iterator itr = mChannelsList.keySet().iterator(); itr.hasNext(); )
			{
				ProtectedName name = (ProtectedName) itr.next();
				if (name.getName().startsWith(startsWith))
					toBeReturned.add(name.getName(true));
			}

			Collections.sort(toBeReturned);
			return toBeReturned;
		}
	}

	/** Retourne la liste des caractères de channel accepté par le serveur. */
	public HashSet<Character> getChanStartsWith()
	{
		// Returns the live set, which changes when a CHANTYPES token is parsed.
		return mChannelsNamesStartWith;
	}

	/** Retourne le ninja (user) représentatif de l'utilisateur sur le serveur. */
	public User getMe()
	{
		return mMe;
	}

	/** Retourne le temps de ping du serveur. */
	public float getPingTime()
	{
		return mPingTime;
	}

	/** Retourne le Data de ce serveur. */
	public Server.Data getServerInfos()
	{
		return mData;
	}

	@Override
	public int hashCode()
	{
		// Equals 31 + mId, in line with equals comparing only the id.
		final int prime = 31;
		int result = 1;
		result = prime * result + mId;
		return result;
	}

	/** Indique si ce serveur est connecté ou en cours de connexion. */
	public boolean isConnected()
	{
		// True during registration too, so callers such as sendMessage treat a connecting server
		// as connected.
		return mIsConnected || mIsConnecting;
	}

	/** Indique si ce serveur est en train de se connecter. */
	public boolean isConnecting()
	{
		return mIsConnecting;
	}

	/** Indique si le nom de channel est valide par rapport à tous les caractères de channel autorisés par le serveur. */
	public boolean isValidChannelName(ProtectedName channelName)
	{
		// A name is valid when it contains no space, BEL or comma and starts with a character the
		// server announced; "#a b" fails because of the space, and "&x" passes only if '&' was in
		// CHANTYPES.
		if (channelName == null || channelName.getName().length() == 0)
			return false;

		// First check, if there is a space, bell or comma in chan name
		if (channelName.getName().indexOf(" ") < 0 && channelName.getName().indexOf('\7') < 0
				&& channelName.getName().indexOf(",") < 0)
		{
			// actual comparison
			char firstChar = channelName.getName().charAt(0);

			for (Iterator itr = mChannelsNamesStartWith.iterator(); itr.hasNext();)
			{
				char authorizedStart = ((Character) itr.next()).charValue();
				if (firstChar == authorizedStart)
					return true;
			}
		}

		return false;
	}

	/** Joint un channel. */
	public void join(Channel channel)
	{
		// Rejoins using the channel's current name and key.
		join(new ProtectedName(channel.getName()), channel.getChannelKey());
	}

	/**
	 * Null names are ignored. An existing linked channel is only switched to; an unknown or
	 * unlinked one, for example after a kick or a reconnect, triggers JOIN with the key appended
	 * when one is given.
	 */
	public void join(ProtectedName name, String key)
	{
		if (name == null)
			return;

		ProtectedName protectedName = formatChannelName(name);
		synchronized (mChannelsList)
		{
			if (mChannelsList.containsKey(protectedName))
			{
				Channel chan = (Channel) mChannelsList.get(protectedName);
				if (chan.isLinked())
				{
					switchTo(chan);
					return;
				}
			}
		}

		// send the command
		String command = "JOIN " + protectedName;
		if(key != null && key.length() != 0)
			command += " " + key;
		send(command);
	}

	/** Kick quelqu'un */
	public void kick(String channel, String nick, String reason)
	{
		// The reason goes after " :" so it may contain spaces.
		send("KICK " + channel + " " + nick + " :" + reason);
	}

	/** Envoie un QUIT au serveur. */
	public void logout()
	{
		// The quit message comes from the user preference, with a built-in default.
		send("QUIT :"
				+ Utilities.getPreferences().getString(
						"preference_irc_depart",
						"ObdeRex - Android IRC Client ( http://www.ircclient.example )"));
	}

	/** Met l'élément en HL. */
	private void setHLState(Channel item)
	{
		// if the channel isn't the current one, add the HL state
		if (!item.equals(getService().getCurrentController()))
			item.addState(1);
	}

	/** Dit si le message est une notification. */
	public boolean isHL(User user, String message)
	{
		// Own messages never highlight, and the preference can turn highlights off. Otherwise the
		// nick regex is tried first, then each notify pattern, and the first match returns true.
		boolean doHL = !user.getNick().equalsIgnoreCase(mMe.getNick()) &&
				Utilities.getPreferences().getBoolean("preference_programme_notifications_hl", true);

		// hl activated ?
		if(doHL == false)
		{
			return false;
		} 
		else if (mHLRegex.matcher(message).find())
		{
			return true;
		}
		else
		{
			// check the notify list
			if(mData.getNotifyList() != null)
			{
				for(Iterator itr = mData.getNotifyList().iterator(); itr.hasNext(); )
				{
					Pattern pattern = (Pattern) itr.next();
					if (pattern.matcher(message).find())
						return true;
				}
			}

			return false;
		}
	}

	public void onCTCPPingReply(String nickName, long pingTime)
	{
		// A negative time means the reply could not be measured, so an error is shown instead of a
		// value.
		if(pingTime < 0)
		{
			addMessageToCurrentView(MessageFormatter.formatError("Invalid CTCP ping response"));
		}
		else
		{
			CharSequence rawMessage = "[" + nickName + " PING reply] " + pingTime + "";
			addMessageToCurrentView(MessageFormatter.colorText(rawMessage, Theme.get().getColor("ping")));
		}
	}

	public void onCTCPReply(String nickName, String queryName, String reply)
	{
		// The query name is upper-cased with Locale.US so the result does not depend on the device
		// locale, for instance the Turkish dotless i.
		CharSequence rawMessage = "[" + nickName + " " + queryName.toUpperCase(Locale.US) + " reply] " + reply;
		addMessageToCurrentView(MessageFormatter.colorText(rawMessage, Theme.get().getColor("")));
	}

	public void onError(String reason)
	{
		// Shows the error, then disconnects while keeping the channels so that they can be
		// rejoined.
		addMessageToCurrentView(MessageFormatter.formatWithStars(reason, Theme.get().getColor("error")));
		disconnect(false);
	}

	public void onHL(String from, Channel channel, String message)
	{
		// The system notification is shown every time; the in-app notice is added only when the
		// app is visible and another view is current.
		NotificationData data = new NotificationData(from, message, channel.getName(), this);
		NotificationFactory.getInstance().showHLNotification(data);

		// tell the user about the HL when another view is shown
		if(Utilities.isApplicationVisible() && channel.equals(getService().getCurrentController()) == false)
		{
			CharSequence rawMessage = getContext().getString(R.string.notify_message_main, from, channel.getName());
			CharSequence messageFormatted = MessageFormatter.formatWithStars(rawMessage, Theme.get().getColor("information"));
			getService().addMessageToCurrentView(this, messageFormatted);
		}
	}

	public void onInvite(User user, ProtectedName message)
	{
		// Invites from ignored users are dropped silently; with the auto-join preference on, the
		// invited channel is joined at once.
		if (getIgnoreService().isIgnored(new ProtectedName(user.getNick()), 8) == false)
		{
			CharSequence formattedMessage = MessageFormatter.formatWithStars(
					String.format(getContext().getText(R.string.onInvite).toString(), user.getNick(), message),
					Theme.get().getColor("invite"));
			addMessageToCurrentView(formattedMessage);
			if (Utilities.getPreferences().getBoolean("preference_autojoin_on_invite", false))
				join(message, "");
		}
	}

	/**
	 * Joins for channels not in the map are dropped, so only channels this client already holds
	 * get the user added.
	 */
	public void onJoin(ProtectedName channel, User user)
	{
		synchronized (mChannelsList)
		{
			if (!mChannelsList.containsKey(channel))
				return;
		}

		// a user joined
		Channel chan = getChannel(channel, true);
		if ( Utilities.getPreferences().getBoolean("show_join_leave_message", true) == true )
		{
			String message = String.format(getService().getString(R.string.join_message), user.getNick(), channel);
			CharSequence formattedMessage = MessageFormatter.formatWithStars(message, Theme.get().getColor("join"));
			chan.addMessage(formattedMessage, 4);
		}
		chan.addUser(user);
	}

	/**
	 * Asks for the channel modes so that parseModes can learn the ranks. An existing channel is
	 * reused with its user list cleared and relinked, or a new one is created; a FiSH key saved
	 * for it is then installed.
	 */
	public void onJoinMe(ProtectedName channel)
	{
		// switch to the channel view
		send("MODE " + channel); // get the modes to know the current user rank
		CharSequence rawMessage = String.format(getService().getString(R.string.onJoinMe), channel);
		CharSequence formattedMessage = MessageFormatter.formatWithStars(rawMessage, Theme.get().getColor("join"));
		Channel chan = (Channel) mChannelsList.get(channel);

		if(chan == null) // put ourself in the list
			chan = createChannel(channel);
		else
		{
			chan.removeAllUsers();
			chan.setIsLinked(true);
		}

		chan.addMessage(formattedMessage, 4);
		switchTo(chan);

		// check if there's a key associated
		int index = mData.getChannels() == null ? -1 : mData.getChannels().indexOf(new Channel.Data(channel));
		// Looks up a saved Channel.Data by name; index -1, including when no channels are saved,
		// skips the key restore.
		if(index >= 0)
		{
			Channel.Data data = mData.getChannels().get(index);
			if(data.getFiSHKey().length() > 0)
				addFiSHKey(channel, data.getFiSHKey());
		}
	}

	public void onKick(String who, User by, ProtectedName channel, String reason)
	{
		// The kicked user is removed from the channel's list after the message is added.
		CharSequence formattedMessage = String.format(getService().getString(R.string.kick_message_2), who, by.getNick(), reason);
		formattedMessage = MessageFormatter.formatWithStars(formattedMessage, Theme.get().getColor("kick"));
		Channel chan = getChannel(channel, true);
		chan.addMessage(formattedMessage, 4);
		chan.removeUser(who);
	}

	public void onKickMe(User by, ProtectedName channel, String reason)
	{
		// The message goes to both the channel and the server view. With the rejoin preference on,
		// join(chan) sends JOIN because the channel was just unlinked.
		CharSequence formattedMessage = String.format(getService().getString(R.string.kick_message_3), channel, by.getNick(), reason);
		formattedMessage = MessageFormatter.formatWithStars(formattedMessage, Theme.get().getColor("kick"));

		// unlink the channel
		Channel chan = getChannel(channel, true);
		chan.setIsLinked(false);
		chan.addMessage(formattedMessage, 4);
		chan.getServer().addMessage(formattedMessage, 4);

		// send automatic rejoin
		if (Utilities.getPreferences().getBoolean("preference_irc_kick", false) == true)
		{
			join(chan);
		}
	}

	public void onModes(ProtectedName channel, User nick, String flags, String params)
	{
		// A target that is not a channel, such as user modes, is reported on the server view. For
		// channels the modes are parsed even when the channel is unknown, and parseModes then
		// skips rank changes.
		CharSequence rawMessage = String.format(getService().getString(R.string.modes), nick.getNick(), flags + " " + params);
		CharSequence formattedMessage = MessageFormatter.formatWithStars(rawMessage, Theme.get().getColor("mode"));

		// the modes are received when a channel is open, and when joining it
		if (!isValidChannelName(channel))
			addMessage(formattedMessage, 4);
		else
		{
			Channel chan = getChannel(channel, true);
			if (chan != null)
				chan.addMessage(formattedMessage, 4);
			parseModes(flags, params, chan);
		}
	}

	public void onNick(User user, String newNick)
	{
		CharSequence rawMessage = String.format(getService().getString(R.string.nick_message), user.getNick(), newNick);
		CharSequence formattedMessage = MessageFormatter.formatWithStars(rawMessage, Theme.get().getColor("nick"));
		boolean mustUpdatePager = false;
		// Loops over a clone because a query is re-keyed inside the loop; changing the live
		// TreeMap while iterating it would throw ConcurrentModificationException.
		synchronized(mChannelsList)
		{
			for (Map.Entry entry : ( (TreeMap<ProtectedName, Channel>) mChannelsList.clone()).entrySet())
			{
				if (((Channel) entry.getValue()).userExists(user.getNick()))
				{
					((Channel) entry.getValue()).renameUser(user.getNick(), newNick);
					((Channel) entry.getValue()).addMessage(formattedMessage, 4);
				}
	
				// check if there's a PV
				if (((ProtectedName) entry.getKey()).getName().equalsIgnoreCase(user.getNick()))
				{
	
					// A query with the old nick is moved to a key with the new nick and renamed,
					// so private messages keep reaching the same view; the pager is refreshed
					// after the lock is released.
					mChannelsList.put(new ProtectedName(newNick), entry.getValue());
					mChannelsList.remove(new ProtectedName(user.getNick()));
					((Channel) entry.getValue()).addMessage(formattedMessage, 4);
					((Channel) entry.getValue()).setName(newNick);
					mustUpdatePager = true;
				}
			}
		}

		if(mustUpdatePager)
			EventBus.getDefault().post(new UpdatePagerEvent());
	}

	public void onNickMe(String newNick)
	{
		// The old nick is kept to rename the user in every channel's list; the highlight regex is
		// rebuilt for the new nick.
		String oldNick = mMe.getNick();
		mMe.setNick(newNick);
		createHLRegex();
		CharSequence rawMessage = String.format(getService().getString(R.string.nick_message_2), newNick);
		CharSequence formattedMessage = MessageFormatter.formatWithStars(rawMessage, Theme.get().getColor("nick"));
		synchronized (mChannelsList)
		{
			for (Map.Entry entry : (Set<Map.Entry>) mChannelsList.entrySet())
			{
				((Channel) entry.getValue()).addMessage(formattedMessage, 4);
				((Channel) entry.getValue()).renameUser(oldNick, newNick);
			}
		}
		addMessage(formattedMessage, 4);
	}

	/**
	 * Notices from ignored users are dropped. Server notices go to the server view, others to the
	 * current view. When NickServ identification (service 0) is on and the notice contains "/msg
	 * <nickserv nick> identify" in any case, IDENTIFY is sent with the stored password.
	 */
	public void onNotice(User user, String message, boolean fromServer)
	{
		if (getIgnoreService().isIgnored(new ProtectedName(user.getNick()), 4) == false)
		{
			CharSequence formattedMessage = MessageFormatter.colorText("-" + user.getNick() + "- " + message, Theme.get().getColor("notice"));

			if (fromServer)
			addMessage(formattedMessage, 4);
			else
			{
				addMessageToCurrentView(formattedMessage);
				// verify if it's nickserv's message
				// TODO: verify if it's the real nickserv and not that someone use nickserv nick
				// TODO: add mod sigil to notice
				if (mData.isUsingAuthenticationService() == true
						&& mData.getAuthenticationService() == 0
						&& message.toLowerCase(Locale.US).lastIndexOf(
								"/msg " + mData.getNickservNick().toLowerCase(Locale.US) + " identify") != -1)
				sendMessage(new ProtectedName(mData.getNickservNick()), "IDENTIFY " + mData.getNickservPassword());

			}
		}
	}

	/**
	 * Channel notices are shown in the current view with "nick/channel" as the sender.
	 */
	public void onNoticeChan(User user, ProtectedName channel, String message)
	{
		if (getIgnoreService().isIgnored(new ProtectedName(user.getNick()), 4) == false)
		{
			CharSequence formattedMessage = MessageFormatter.colorText("-" + user.getNick() + "/" + channel + "- " + message,
					Theme.get().getColor("notice"));
			addMessageToCurrentView(formattedMessage);
		}
	}

	/**
	 * Expects the channel to exist; the user is removed even when join/part messages are hidden.
	 */
	public void onPart(User pseudo, ProtectedName channel, String message)
	{
		// we receive a PART from someone
		Channel chan = getChannel(channel, true);
		if (Utilities.getPreferences().getBoolean("show_join_leave_message", true) == true)
		{
			CharSequence formattedString = String.format(getService().getString(R.string.part_message), pseudo.getNick(), channel);
			if(TextUtils.isEmpty(message) == false)
				formattedString = formattedString + " (" + message + ")";
			formattedString = MessageFormatter.formatWithStars(formattedString, Theme.get().getColor("part"));
			chan.addMessage(formattedString, 4);
		}
		chan.removeUser(pseudo.getNick());
	}

	/**
	 * The channel is unlinked and removed, which also posts a cache removal, and the server view
	 * gets the message as well.
	 */
	public void onPartMe(ProtectedName channel)
	{

		// this is triggered when a server successfully parted a channel after /part
		CharSequence formattedMessage = String.format(getService().getString(R.string.part_message_me), channel);
		formattedMessage = MessageFormatter.formatWithStars(formattedMessage, Theme.get().getColor("part"));

		Channel chan = getChannel(channel, false);
		if (chan != null)
		{
			chan.addMessage(formattedMessage, 4);
			chan.setIsLinked(false);

			// remove the channel, if not already removed (from pager)
			removeChannel(channel);
		}
		addMessage(formattedMessage, 4);
	}

	/**
	 * Echoes the server's token, as IRC requires, to keep the connection alive.
	 */
	public void onPing(String hostname)
	{
		send("PONG " + hostname);
	}

	public void onPong(long elapsedTime)
	{
		CharSequence message = "[PONG] " + elapsedTime + "";
		addMessageToCurrentView(MessageFormatter.colorText(message, Theme.get().getColor("ping")));
	}

	/**
	 * Only the token sent by ping() is measured. With a ping sent at 1000 and the PONG at 1300,
	 * mPingTime becomes 150, and the title is refreshed to show it.
	 */
	public void onPong(String token)
	{
		if(token.toLowerCase(Locale.US).equals("obderex"))
		{
			// compute the rtt/2
			mPingTime = (float) (CTCPHelper.getCurrentTimestamp() - mPingCurrentTimestamp) / 2;
			EventBus.getDefault().post(new UpdateTitleEvent());
		}
	}

	/** Crée le PV s'il est inexistant, envoie une notification et retourne le name. */
	public ProtectedName createPVIfNeeded(ProtectedName name, User user, String message)
	{
			// Opens a query without switching to it and tells the current view. A notification is
			// shown for other users' messages but not for one's own echoed messages.
			Channel chan = getChannel(name, false);
			if (chan == null) // create query
			{
				chan = createPV(name, false);

				CharSequence rawMessage = getContext().getString(R.string.notify_new_pv, name.getName(true));
				CharSequence messageFormatted = MessageFormatter.formatWithStars(rawMessage, Theme.get().getColor("information"));
				getService().addMessageToCurrentView(this, messageFormatted);
			}

			// send a notification, for the others' messages only
			if (!user.equals(mMe))
			{
				NotificationData data = new NotificationData(name.getName(true), message, chan.getName(), this);
				NotificationFactory.getInstance().showPVNotification(data);
			}

		return name;
	}

	public void onPrivmsg(User user, ProtectedName name, String message)
	{
		onPrivmsg(user, name, message, false);
	}

	public void onPrivmsg(User user, ProtectedName name, String message, boolean isAction)
	{
		// A target that is not a channel name is private. For incoming private messages the query
		// is keyed by the sender's nick; for one's own message echoed by sendMessage the target is
		// kept. Private and channel messages use different ignore categories.
		boolean isPrivate = !isValidChannelName(name);
		if (isPrivate)
		{
			if (getIgnoreService().isIgnored(new ProtectedName(user.getNick()), 1))
				return;

			if(user.equals(mMe) == false) // otherwise, already put!
				name = new ProtectedName(user.getNick());

			name = createPVIfNeeded(name, user, message);
		}
		else if (getIgnoreService().isIgnored(new ProtectedName(user.getNick()), 2))
			return;

		Channel chan = getChannel(name, true);
		if (chan == null)
		{
			Log.e("ObdeRex", "Target '" + name + "' for message '" + message + "' was not found.");
		}
		else
		{
			CharSequence styledMessage = message;
			CharSequence pattern_action_user = null, pattern_user = null;
			// The sender's rank in this channel is shown before the nick in the line.
			String rank = chan.getUserRank(user);
			// A highlight raises a notification and marks the channel; the highlight colour is
			// applied only to normal messages, not to actions.
			if (isHL(user, message))
			{
				onHL(user.getNick(), chan, message);
				setHLState(chan);

				if(isAction == false)
				styledMessage = MessageFormatter.colorText(message, Theme.get().getColor("highlight"));
			}

			// Actions and normal messages use different theme patterns filled with rank, nick and
			// text.
			if (isAction)
			{
				pattern_action_user = Theme.get().getPattern("action");
				chan.addMessage(TextUtils.replace(pattern_action_user, new String[]{"", "", ""},
						new CharSequence[]{rank, user.getNick(), styledMessage}), 2);
			}
			else
			{
				pattern_user = Theme.get().getPattern("message");
				chan.addMessage(TextUtils.replace(pattern_user, new String[]{"", "", ""}, new CharSequence[]{rank, user.getNick(), styledMessage})
						, 2);
			}
		}
	}

	public void onQuit(User pseudo, String message)
	{
		// With join/leave messages enabled, every channel holding the user gets the quit line;
		// either way the user is removed from each of them.
		if (Utilities.getPreferences().getBoolean("show_join_leave_message", true))
		{
			CharSequence rawMessage = String.format(getService().getString(R.string.quit_message), pseudo.getNick());
			CharSequence formattedMessage = MessageFormatter.formatWithStars(rawMessage + " (" + message + ")",
					Theme.get().getColor("quit"));

			// we find out this user in all channels we are, then we notice it if he left us
			synchronized (mChannelsList)
			{
				for (Map.Entry entry : ((Set<Map.Entry>) mChannelsList.entrySet()))
				{
					if (((Channel) entry.getValue()).userExists(pseudo.getNick()))
					{
						((Channel) entry.getValue()).removeUser(pseudo.getNick());
						((Channel) entry.getValue()).addMessage(formattedMessage, 4);
					}
				}
			}
		}
		else
		{
			synchronized (mChannelsList)
			{
				for (Iterator itr = mChannelsList.entrySet().iterator(); itr.hasNext();)
				{
					Map.Entry entry = (Map.Entry) itr.next();
					if (((Channel) entry.getValue()).userExists(pseudo.getNick()))
						((Channel) entry.getValue()).removeUser(pseudo.getNick());
				}
			}
		}
	}

	/**
	 * Cases that return consume the line. The others fall through to the generic "(num) line"
	 * output, shown on the server view when forceShowOnServer is set and in the current view
	 * otherwise; for example 251 ends as "(251) " followed by the text.
	 */
	public void onRaw(int num, CharSequence line)
	{
		// replaces default console style by a message
		boolean forceShowOnServer = false;
		switch (num)
		{
			// RPL_WELCOME - we are now connected to the server
			case 001:
				mIsConnecting = false;
				mIsConnected = true;
				setIsLinked(true);
			// fall-through

			// raw message to parse
			case 002: // RPL_YOURHOST - fall-through
			case 003: // RPL_CREATE_TIME - fall-through
			case 250: // RPL_STATSDLINE
			case 251: // RPL_LUSERCLIENT
			case 255: // RPL_LUSERME
			case 265: // RPL_LOCALUSERS
			case 266: // RPL_GLOBALUSERS

			// Drops the first character of the text before display; a one-character line is kept
			// as it is.
			if(line.length() > 1)
			line = line.toString().substring(1);
			forceShowOnServer = true;

			break;

			case 004: // RPL_MYINFO
			case 315: // RPL_ENDOFWHO
			case 352: // RPL_WHOREPLY
				forceShowOnServer = true;
				break;

			// RPL_LUSEROP, RPL_LUSERUNKNOWN, RPL_LUSERCHANNELS: show in logs view
			case 252:
			case 253:
			case 254:
				// Splits on ':', so "5 :operator(s) online" gives "5" and "operator(s) online" and
				// displays a bold 5 followed by the label; a count that cannot be parsed shows as
				// 0.
				Iterable itr = Splitter.on(':').omitEmptyStrings().trimResults().split(line);
				if (Iterables.size(itr) >= 2)
				{
					int count = 0;

					try
					{
						count = Integer.parseInt((String) Iterables.get(itr, 0));
					} catch (NumberFormatException ignore) { }

					SpannableStringBuilder out = new SpannableStringBuilder();
					out.append(MessageFormatter.boldText(String.valueOf(count)))
							.append(" ").append((CharSequence) Iterables.get(itr, 1));
					line = out;
				}
				forceShowOnServer = true;
				break;

			// 376 & 422 - End of motd message(s)
			case 376: // RPL_ENDOFMOTD
			case 422: // ERR_NOMOTD
				onEndMOTD();
				return;

			// 5 building
			case 005:
				// 005 lines are only parsed into the server tables and are never displayed.
				parseConnectionInformations(line.toString());
				return;

			// check if away
			case 301:
				Matcher matcher = whoisPattern.matcher(line);
				if (matcher.find())
				{
					addMessageToCurrentView(MessageFormatter.formatWithStars("Away: " + matcher.group(1), Theme.get().getColor("whois")));
					return;
				}
				break;

			case 302: // RPL_USERHOST
				// A 302 reply goes to the oldest waiting HostHandler; with none waiting, it is
				// shown as raw output.
				HostHandler handler = (HostHandler) mHostHandlers.poll();
				if (handler != null)
				{
					handler.hostReceived(line.toString());
					return;
				}
				break;

			case 303: // RPL_ISON
				// Drops the first character and splits the rest on spaces; "alice bob" gives two
				// names, shown joined as "alice, bob", and no names gives the nobody-online text.
				itr = Splitter.on(' ').omitEmptyStrings().trimResults().split(line.toString().substring(1));
				int onlineCount = Iterables.size(itr);
				CharSequence isonMessage;
				if (onlineCount == 0)
					isonMessage = MessageFormatter.formatInfo(getContext().getString(R.string.ison_none_online));
				else if (onlineCount == 1)
					isonMessage = MessageFormatter.formatInfo(getContext().getString(R.string.ison_one_online, Iterables.get(itr, 0)));
				else
					isonMessage = MessageFormatter.formatInfo(getContext().getString(R.string.ison_online, Joiner.on(", ").join(itr)));
				addMessageToCurrentView(isonMessage.toString());
				return;

			// RPL_LIST entry
			case 322:
				// Entries go into the channel list view, which is created first if missing. The
				// line splits into at most three parts; "#a 12 :hello" is shown as "#a — hello (12
				// users)", and an empty topic as "<no topic>".
				Channel chanList = getChannel(new ProtectedName("ChannelsList"), false);
				if (chanList == null)
					chanList = createChannelsList();

				itr = Splitter.on(' ').limit(3).trimResults().split(line);
				String topic = ((String) Iterables.get(itr, 2)).substring(1); // trimResults for the first word...
				if(topic.length() == 0)
					topic = "<no topic>";
				else
					topic += "";

				chanList.addMessage(String.format("%s \u2014 %s (%s users)", Iterables.get(itr, 0), topic, Iterables.get(itr, 1)),
						4);
				return;

			case 305: // RPL_UNAWAY
				addMessageToCurrentView(MessageFormatter.formatWithStars(getService().getString(R.string.away_mode_disabled),
						Theme.get().getColor("away")));
				return;

			case 306: // RPL_NOWAWAY
				addMessageToCurrentView(MessageFormatter.formatWithStars(getService().getString(R.string.away_mode_enabled),
						Theme.get().getColor("away")));
				return;

			// whois
			case 311:
				// The whois replies are shown in the current view when their pattern matches;
				// otherwise they drop to the generic raw output below.
				Matcher whois311Matcher = whoisUserPattern.matcher(line);
				if (whois311Matcher.find())
				{
					addMessageToCurrentView(MessageFormatter.formatWithStars("[Whois " + whois311Matcher.group(1),
							Theme.get().getColor("whois")));
					addMessageToCurrentView(MessageFormatter.formatWithStars(whois311Matcher.group(2) + "@" + whois311Matcher.group(3),
							Theme.get().getColor("whois")));
					addMessageToCurrentView(MessageFormatter.formatWithStars("Real Name: " + whois311Matcher.group(4),
							Theme.get().getColor("whois")));
					return;
				}
				break;

			case 312:
				Matcher whois312Matcher = whoisServerPattern.matcher(line);
				if (whois312Matcher.find())
				{
					addMessageToCurrentView(MessageFormatter.formatWithStars(
							whois312Matcher.group(1) + " (" + whois312Matcher.group(2), Theme.get().getColor("whois")));
					return;
				}
				break;

			case 307:
			case 310:
			case 313:
			case 378:
			case 671:
				matcher = whoisPattern.matcher(line);
				if (matcher.find())
				{
					addMessageToCurrentView(MessageFormatter.formatWithStars(matcher.group(1), Theme.get().getColor("whois")));
					return;
				}
				break;

			case 320:
			case 335:
				matcher = whoisPattern.matcher(line);
				if (matcher.find())
				{
					addMessageToCurrentView(MessageFormatter.formatWithStars(matcher.group(1), Theme.get().getColor("whois")));
					return;
				}
				break;

			case 317:
				Matcher whois317Matcher = whoisIdlePattern.matcher(line);
				if (whois317Matcher.find())
				{
					addMessageToCurrentView(MessageFormatter.formatWithStars("Idle: " + Utilities.stringToTime(whois317Matcher.group(1)),
							Theme.get().getColor("whois")));
					return;
				}
				break;

			case 318:
				Matcher whois318Matcher = genericChannelNamePattern.matcher(line);
				if (whois318Matcher.find())
				{
					addMessageToCurrentView(MessageFormatter.formatWithStars("/Whois " + whois318Matcher.group(1) + "]",
							Theme.get().getColor("whois")));
					return;
				}
				break;

			case 319:
				Matcher whois319Matcher = whoisPattern.matcher(line);
				if (whois319Matcher.find())
				{
					addMessageToCurrentView(MessageFormatter.formatWithStars("Chans: " + whois319Matcher.group(1),
							Theme.get().getColor("whois")));
					return;
				}
				break;

			// begins a channel list
			case 321:
				// Each new LIST reply starts a fresh channel list view and switches to it.
				createChannelsList();
				return;

			// topic et liste de channel
			case 332: // RPL_TOPIC
				// The decryption branch drops four leading characters and decrypts the rest with
				// the channel's key; with no key or no cipher the topic is replaced by the
				// invalid-crypt text.
				Matcher topicMatcher = genericChannelNamePattern.matcher(line);
				if (topicMatcher.find())
				{
					CharSequence resultTopic = topicMatcher.group(2);
					ProtectedName channelName = new ProtectedName(topicMatcher.group(1));

					// is blowfish on ?
					if (resultTopic.toString().toLowerCase(Locale.US).startsWith(""))
					{
						if (mBlowfish != null)
						{
							// is there a key present
							Key key = getKey(channelName);
							if (key != null)
								resultTopic = mBlowfish.decrypt(key, resultTopic.toString().substring(4));
							else resultTopic = getService().getText(R.string.crypt_invalid_message);
						}
						else resultTopic = getService().getText(R.string.crypt_invalid_message);
					}

					CharSequence formattedMessage = String.format(
							getService().getString(R.string.notice_current_topic), resultTopic);
					formattedMessage = MessageFormatter.formatWithStars(formattedMessage,
							Theme.get().getColor("topic"));
					Channel topicChannel = getChannel(channelName, true);
					// A topic for a channel that is not in the map drops to the generic raw output
					// instead.
					if (topicChannel == null)
						break; // not joined: shown as any other reply
					topicChannel.addMessage(formattedMessage, 4);
					return;
				}
				break;

			case 333: // date of topic creation
				Matcher matcher333 = topicDatePattern.matcher(line);
				if (matcher333.find())
				{
					// The third field holds seconds, and Date needs milliseconds, so 42 becomes
					// 42000.
					long timestamp = Long.parseLong(matcher333.group(3));
					Date date = new Date(timestamp * 1000);

					CharSequence formattedMessage = String.format(
							getService().getString(R.string.notice_topic), matcher333.group(2), date);
					formattedMessage = MessageFormatter.formatWithStars(formattedMessage,
							Theme.get().getColor("topic"));
					Channel topicChannel = getChannel(new ProtectedName(matcher333.group(1)), true);
					if (topicChannel == null)
						break; // not joined: shown as any other reply
					topicChannel.addMessage(formattedMessage,
							4);
					return;
				}
				break;

			// liste d'utilisateurs
			case 353:
				// first case: when a user (me) has joined
				// second: when the server sends it's list
				Matcher matcher353 = namesReplyPattern.matcher(line);
				// Names lines add users only to channels already in the map; the line is consumed
				// either way.
				if (matcher353.find())
				{
					Channel chan = getChannel(new ProtectedName(matcher353.group(3)), true);
					if (chan != null)
					chan.addUsers(matcher353.group(4));
				}
				return;
			case 366: // chaine de caractères mettant fin à la liste des users dans une room
				// The end of names marks the channel's user list as complete.
				matcher = genericChannelNamePattern.matcher(line);
				if (matcher.find())
				{
					Channel chan = getChannel(new ProtectedName(matcher.group(1)), true);
					if (chan != null)
					chan.endOfUsersList();
				}
				return;

			case 324: // mode résultat à partir du /mode #chan
				// Splits into at most three fields; "#a +tnk secret" calls parseModes with "+tnk"
				// and "secret", and without a third field the arguments are empty.
				String data[] = line.toString().split(" ", 3);
				if (data.length >= 2 && isValidChannelName(new ProtectedName(data[0])))
				{
					Channel chan = getChannel(new ProtectedName(data[0]), true);
					if (chan != null)
					parseModes(data[1], data.length == 3 ? data[2] : "", chan);
				}
				return;

			// These replies are consumed without display.
			case 323: // RPL_LISTEND
			case 329: // date de création du channel
				return;

			// A ban reply removes the channel that could not be joined and tells the current view.
			case 474:
				matcher = genericChannelNamePattern.matcher(line);
				if(matcher.find())
				{
					String channelName = matcher.group(1);
					CharSequence formattedMessage = String.format(getService().getString(R.string.ban_message), channelName);
					formattedMessage = MessageFormatter.formatWithStars(formattedMessage, Theme.get().getColor("error"));
					addMessageToCurrentView(formattedMessage);
					removeChannel(new ProtectedName(channelName));
					return;
				}
				break;

			// gestion de l'erreur nickname already in use!
			case 433:
				// During registration the alternative nick is tried once; if the current nick
				// already is the alternative, a new nick is requested through the event bus, and
				// onEvent disconnects when nobody handles it. The raw line is still shown.
				if (mIsConnecting)
				{
					if(!mMe.getNick().equalsIgnoreCase(mMe.getAltNick()))
					changeNick(mMe.getAltNick());
					else
					EventBus.getDefault().post(new RequestNewNickEvent(this));
				}
				break;

			case 372: // RPL_MOTD
			case 375: // RPL_MOTDSTART
				// MOTD lines are shown on the server view only when the preference is on;
				// otherwise they are dropped.
				if (Utilities.getPreferences().getBoolean("preference_irc_motd", false) == true)
				forceShowOnServer = true;
				else return;
		}

		// finally, if registered to capabilities, send an "END"
		if(num >= 903 && num <= 907)
			send("CAP END");

		// construct the message
		CharSequence out;
		// Builds "(num) line" with the number in bold, coloured with the raw theme colour.
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append("(").append(MessageFormatter.boldText(String.valueOf(num))).append(") ").append(line);
		out = MessageFormatter.colorText(builder, Theme.get().getColor("raw"));

		if (forceShowOnServer == true)
			addMessage(out, 4);
		else
			addMessageToCurrentView(out);
	}

	/**
	 * Expects the channel to exist. The topic is decrypted the same way as in RPL_TOPIC, and the
	 * change is then announced in the channel.
	 */
	public void onTopic(User author, ProtectedName channelName, String newTopic)
	{
		// if blowfish active, change topic
		Channel channel = getChannel(channelName, true);
		if(newTopic.toLowerCase(Locale.US).startsWith(""))
		{
			if (mBlowfish != null)
			{
				// is there a key present
				Key key = getKey(channelName);
				if (key != null)
					newTopic = getBlowfish().decrypt(key, newTopic.substring(4));
				else newTopic = getService().getString(R.string.crypt_invalid_message);
			}
			else newTopic = getService().getString(R.string.crypt_invalid_message);
		}

		if(newTopic.length() == 0)
			newTopic = String.format("", getService().getString(R.string.crypt_invalid_message), getService().getString(R.string.topic_not_set_message));

		CharSequence rawMessage = String.format(getService().getString(R.string.new_topic), author.getNick(), newTopic);
		CharSequence formattedMessage = MessageFormatter.formatWithStars(rawMessage, Theme.get().getColor("topic"));
		channel.addMessage(formattedMessage, 4);
	}

	public void partChan(ProtectedName channel, String partReason)
	{
		// Only names that pass isValidChannelName are parted; for a query nothing is sent.
		if (isValidChannelName(channel))
			send("PART " + channel + " :" + partReason);
	}

	/** Contient le timestamp du dernier ping envoyé. */
	private long mPingCurrentTimestamp;

	/** Ping le serveur. */
	public void ping()
	{
		// The timestamp is stored before sending, so onPong(String) measures from the moment the
		// PING left.
		mPingCurrentTimestamp = CTCPHelper.getCurrentTimestamp();
		send("PING :obderex");
	}

	/** Supprime le channel du dossier. */
	public boolean removeChannel(ProtectedName channelName)
	{
		// Returns false when the name is absent. Otherwise the channel is destroyed, then removed,
		// then a cache removal event is posted.
		if (mChannelsList.containsKey(channelName) == false)
			return false;
		synchronized(mChannelsList)
		{
			((Channel) mChannelsList.get(channelName)).destroy();
			mChannelsList.remove(channelName);
		}

		removeChannelFromCache(channelName);

		return true;
	}

	/** Supprime tous les channels. */
	public void removeAllChannels()
	{
		// Log files are flushed before the map is cleared, because the Channel objects are
		// unreachable from here afterwards; a single cache-clear event for this server id follows.
		synchronized(mChannelsList)
		{
			if(mLoggingEnabled)
			{
				// put all log files to disk
				for (Iterator itr = mChannelsList.entrySet().iterator(); itr.hasNext();)
				{
					Map.Entry entry = (Map.Entry) itr.next();
					((Channel) entry.getValue()).getLogger().stopLogging(true);
				}
			}
		}

		synchronized (mChannelsList)
		{
			mChannelsList.clear();
		}
		EventBus.getDefault().post(new ClearChannelCacheEvent(getId()));
	}

	/**
	 * Sends CAP LS first for authentication service 1, so capability negotiation can run before
	 * registration finishes. PASS has to come before NICK and USER, which complete the
	 * registration.
	 */
	final void sendConnectionHandshake()
	{
		if(mData.isUsingAuthenticationService() &&
				mData.getAuthenticationService() == 1)
			send("CAP LS"); // lancement de la demande de capabilities

		// send server pass
		if (Utilities.stringIsNotEmpty(mData.getPassword()))
			send("PASS " + mData.getPassword());

		// send USER and NICK
		send("NICK " + mMe.getNick());
		send("USER " + mMe.getIdentd() + " localhost " + mData.getAddress() + " :" + mMe.getRealname());
	}

	/** Envoie une ligne de commande raw au serveur. */
	public void send(String message)
	{
		// Lines sent with no socket manager are dropped without any error.
		synchronized (mSocketLock)
		{
			if(mSocketManager != null)
				mSocketManager.send(message);
		}
	}

	/** Envoie un CTCP. */
	public void sendCTCP(ProtectedName destination, String message)
	{
		send("PRIVMSG " + destination + "" + message + "");
	}

	/** Envoie un ping à une cible. */
	public void sendCTCPPing(ProtectedName nickname)
	{
		// The elapsed-time value goes out as the ping payload, and the message is not echoed to
		// the current view.
		sendMessage(nickname, CTCPHelper.formatCTCP("PING " + SystemClock.elapsedRealtime()), false);
	}

	/** Envoie une réponse au CTCP d'un user. */
	public void sendCTCPReply(User destination, String queryName, String response)
	{
		send("NOTICE " + destination.getNick() + "" + queryName.toUpperCase(Locale.US) + " " + response + "");
	}

	/** Envoie un message à une destination. Vérifie bien sûr le cryptage activé de ce serveur. */
	public void sendMessage(ProtectedName name, String message)
	{
		sendMessage(name, message, true);
	}

	/**
	 * Empty or null messages, and any message while disconnected, are ignored. With a key whose
	 * mode the cipher supports, the text is encrypted before sending, while the plain text is what
	 * gets echoed locally through onPrivmsg.
	 */
	public void sendMessage(ProtectedName name, String message, boolean doAddToCurrentView)
	{
		if(message == null || message.length() == 0)
			return;

		if(!isConnected())
			return;

		// crypt, if any, and if the key is present.
		Key key = getKey(name);
		String messageToBeSent = message;
		if(key != null && getBlowfish().isModeSupported(key.getMode()))
			messageToBeSent = mBlowfish.encrypt(key, message);

		// send the message and display it in the current context view
		send("PRIVMSG " + name + " :" + messageToBeSent);

		// Inform the service to add the message to the current view
		if(doAddToCurrentView)
			onPrivmsg(mMe, name, message);
	}

	@Override
	public void setIsLinked(boolean isLinked)
	{
		// The main notification is refreshed because it reflects whether the server is linked.
		super.setIsLinked(isLinked);
		NotificationFactory.getInstance().updateMainNotification();
	}

	@Override
	public void setName(String name)
	{
		// The server's log is always named "status", whatever display name is set.
		if(mLoggingEnabled)
			getLogger().setName("status");
		super.setName(name);
	}

	@Override
	public String toString()
	{
		return getName();
	}
	/** Appelée à la fin de la liste des MOTDs. */
	private void onEndMOTD()
	{
		// set-up ping/timeout timer
		if (mPingTimer != null)
		{
			mPingTimer.cancel();
			mPingTimer.purge();
			mPingTimer = null;
		}

		mPingTimer = new Timer(mData.getName() + " ping/timeout timer");
		mPingTimer.schedule(new PingAndTimeoutThread(this), 10000, 10000);

		// do stuff in a new thread so we don't block
		Runnable commandsRunner = new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on its own thread because the sleep below would otherwise block the caller.
				// The order is: custom commands through the fragment's parser, JOIN for every kept
				// non-query channel, then auto-join.
				if(mData.getCustomCommands() != null)
					for(Iterator itr = mData.getCustomCommands().iterator(); itr.hasNext(); )
					{
						String command = (String) itr.next();
						getAssociatedFragment().getParser().parseAndSend(command);
					}

				// send joins of non PV to reset channels state
				synchronized(mChannelsList)
				{
					for (Iterator itr = mChannelsList.values().iterator(); itr.hasNext(); )
					{
						Channel channel = (Channel) itr.next();
						// Queries are skipped; for linked channels join() only switches to them,
						// while unlinked ones get a JOIN.
						if (channel instanceof Query == false)
							join(channel);
					}
				}

				// auto-join starts here
				if(mData.isAutoJoiningChannels() && mData.getChannels() != null && mData.getChannels().size() != 0)
				{
					// wait before joining
					try {
						// Waits for the "wait_before_join" preference, 5000 ms by default; an
						// interrupt just ends the wait early.
						int waitBeforeJoin = Utilities.getPreferences().getInt("wait_before_join", 5000);
						Log.i("ObdeRex", "Sleeping for " + waitBeforeJoin + " msec");
						Thread.sleep(waitBeforeJoin);
					} catch (InterruptedException ignore) { }

					Log.i("ObdeRex", "Auto-joining channels ...");
					// Saved channels marked auto-join are joined unless already in the map, so
					// channels rejoined above are not joined twice.
					Set currentChannels = mChannelsList.keySet();
					for(Iterator itr = mData.getChannels().iterator(); itr.hasNext(); )
					{
						Channel.Data c = (Channel.Data) itr.next();
						if(c.isAutoJoin() && !currentChannels.contains(c.getName()))
							join(c.getName(), c.getKey());
					}
				}
			}
		};

		new Thread(commandsRunner, "Custom commands threads").start();
	}

	/**
	 * Parses one 005 line. For example "NETWORK=ExampleNet" renames the server and starts its log
	 * under that name; "CHANTYPES=#&" replaces the prefix set with '#' and '&', while
	 * "CHANTYPES=#" leaves the default.
	 */
	private void parseConnectionInformations(String messageText)
	{
		// Get the current network name
		Pattern pattern = Pattern.compile("NETWORK=([^ ]*)");
		Matcher matcher = pattern.matcher(messageText);

		if (matcher.find())
		{
			setName(matcher.group(1));
			EventBus.getDefault().post(new UpdateTitleEvent());
			if(mLoggingEnabled)
				getLogger().startLogging(getName());
			Log.i("ObdeRex", "[parseConnectionInformations] Network name: "+ getName());
		}

		// Get the channel types
		pattern = Pattern.compile("CHANTYPES=([^ ]*)");
		matcher = pattern.matcher(messageText);

		if (matcher.find() && !matcher.group(1).equals("#"))
		{
			mChannelsNamesStartWith.clear();
			Log.i("ObdeRex", "Channels modes: ");
			char startings[] = matcher.group(1).toCharArray();
			for (int i = 0; i < startings.length; i++)
			{
				mChannelsNamesStartWith.add(startings[i]);
				Log.i("ObdeRex", "* " + startings[i]);
			}
		}

		// prefixes
		pattern = Pattern.compile("PREFIX=[(]{1}([^ ]*)[)]{1}([^ ]*)");
		matcher = pattern.matcher(messageText);

		if (matcher.find())
		{
			String modes = matcher.group(1);
			String ranks = matcher.group(2);
			Log.i("ObdeRex", "Users prefix: ");

			int size = modes.length();
			// "PREFIX=(ov)@+" maps o to '@' and v to '+', makes the rank list ['@', '+'] and
			// appends "ov" to the modes that take an argument. A later PREFIX replaces the rank
			// list but appends to that string again.
			mValidRanks = new ArrayList(size);

			for(int i = 0; i < size; i++)
			{
				mModesWithArg = mModesWithArg + modes.charAt(i);
				mModeToRank.put(modes.charAt(i), ranks.charAt(i));
				mValidRanks.add(ranks.charAt(i));
				Log.i("ObdeRex", "* " + modes.charAt(i) + " => " + ranks.charAt(i));
			}

			mMe.setValidRanks(mValidRanks);
		}
		else if(mValidRanks == null)
			mValidRanks = new ArrayList(0);

		// channel modes
		pattern = Pattern.compile("CHANMODES=([^ ]*)");
		matcher = pattern.matcher(messageText);

		if (matcher.find())
		{
			String[] modes = matcher.group(1).split(",");
			Log.i("ObdeRex", "Channels modes with arguments: ");
			// Only the first three CHANMODES groups count as taking an argument; "beI,k,l,imnst"
			// appends "beIkl", and a value with fewer than three groups adds nothing.
			if (modes.length >= 3)
				mModesWithArg = mModesWithArg + modes[0] + modes[1] + modes[2];
			Log.i("ObdeRex", "* " + mModesWithArg);
		}
	}

	/** Parse le modes indiqués et applique les modifications sur l'objet User associé au channel. */
	private void parseModes(String modesList, String argList, Channel channel)
	{
		// Walks the flags, with '+' and '-' switching direction. A rank mode gives or removes that
		// rank for the current argument; 'k' sets the channel key on '+' with an argument and
		// clears it otherwise; every mode listed as taking an argument moves to the next one. With
		// PREFIX (ov)@+, "+o-v" on "alice bob" makes alice '@' and takes '+' from bob.
		boolean hasChanged = false, plus = false;
		char[] modes = modesList.toCharArray();
		String[] args = argList.trim().split(" ");
		int argCounter = 0;

		for (char mode : modes)
		{
			if (mode == '+')
				plus = true;
			else if (mode == '-')
				plus = false;
			else
			{
				if (mModeToRank.containsKey(mode))
				{
					if(channel == null)
						continue;

					// Running out of arguments ends the walk, so any remaining flags are ignored.
					if (argCounter >= args.length)
						break; // we have finished

					// get the user and the right
					if (plus)
					{
						channel.addUserRank(args[argCounter], Character.toString(
								((Character) mModeToRank.get(mode)).charValue()));
					}
					else
					{
						channel.removeUserRank(args[argCounter], Character.toString(
								((Character) mModeToRank.get(mode)).charValue()));
					}

					hasChanged = true;
				}
				else if (mode == 'k' && channel != null)
					channel.setChannelKey(plus && argCounter < args.length ? args[argCounter] : null);

				// search if the mode has argument, like 'b' (bananing)
				if (mModesWithArg.contains(String.valueOf(mode)))
					++argCounter;
			}
		}

		// hasChanged can only be true when a rank was applied, and rank changes skip a null
		// channel, so the channel is non-null here.
		if (hasChanged == true)
			channel.updateListView();
	}

	public boolean hasHalfop()
	{
		// True when the server's PREFIX token includes the 'h' mode.
		return mModeToRank.containsKey('h');
	}

	/** Appelée quand le serveur envoie son challenge pour le SASL. */
	public void onAuthenticate(String challenge)
	{
		// SASL type 0 answers with PLAIN and type 1 with the DH Blowfish exchange, using the
		// challenge's Base64 decoded from ISO-8859-1 bytes. A decoding failure or any other type
		// ends negotiation with CAP END.
		if(mData.getSASLAuthenticationType() == 0)
		{
			authenticatePlain();
		}
		else if(mData.getSASLAuthenticationType() == 1)
		{
			try {
				authenticateBlowfish(Base64Codec.decode(challenge.getBytes("ISO-8859-1")));
			} catch (UnsupportedEncodingException e) {
				send("CAP END");
			} catch (InvalidBase64Exception e) {
				send("CAP END");
			}
		}
		else
			send("CAP END");
	}

	/** Fonction utilisée pour l'authentification en mode 'blowfish'. */
	private void authenticateBlowfish(byte[] challenge)
	{
		// The SASL username falls back to the current nick when empty. The challenge yields p, g
		// and the server's public key; a local DH pair is generated, the shared secret is
		// server_pubkey^x mod p, the zero-padded password is encrypted with it in ECB mode, and
		// the username, local public key and ciphertext are sent in Base64.
		String username;
		if(mData.getSASLUsername().length() == 0)
			username = mMe.getNick();
		else
			username = mData.getSASLUsername();

		Log.i("ObdeRex", "Using blowfich auth. with username " + username);
		List keys = Utils.parseServerKeys(challenge);

		// A challenge with fewer than three values cannot be used, so negotiation ends.
		if(keys.size() < 3)
			send("CAP END");
		else
		{
			BigInteger p = (BigInteger) keys.get(0);
			BigInteger g = (BigInteger) keys.get(1);
			BigInteger server_pubkey = (BigInteger) keys.get(2);

			try
			{
				// create DH private/public keys from the parameters
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("");
				kpg.initialize(new DHParameterSpec(p, g));
				final KeyPair keypair = kpg.generateKeyPair();

				final PrivateKey privkey = keypair.getPrivate();
				byte[] pbkey_buffer = Utils.toByte(((DHPublicKey) keypair.getPublic()).getY());
				// With small numbers, p = 23, x = 6 and a server key of 8 give 8^6 mod 23 = 13 as
				// the shared value.
				BigInteger server_answer = server_pubkey.modPow(((DHPrivateKey) privkey).getX(), p);
				byte[] shared_secret = Utils.toByte(server_answer);

				// encrypt the padded password with the shared key
				SecretKeySpec shared_key = new SecretKeySpec(shared_secret, "");
				Cipher cipher = getBlowfish().getCipher(Key.MODE_ECB);
				cipher.init(Cipher.ENCRYPT_MODE, shared_key);

				byte[] password_buffer = Utils.addPadding(mData.getSASLPassword().getBytes("ISO-8859-1"),
						cipher.getBlockSize(), (byte) 0);
				byte[] password_answer = cipher.doFinal(password_buffer);

				byte[] final_buffer = Utils.prepareFinalBuffer(username, pbkey_buffer, password_answer);
				send("AUTHENTICATE " + Base64Codec.encode(final_buffer));
				return;
			} catch (NoSuchAlgorithmException e) {
				Log.e("ObdeRex", "[SASL] Your android device does not support the blowfish algorithm: "+ e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				Log.e("ObdeRex", "[SASL] invalid parameters. " + e.getMessage());
			} catch (InvalidKeyException e) {
				Log.e("ObdeRex", "[SASL] invalid key. " + e.getMessage());
			} catch (IllegalBlockSizeException e) {
				Log.e("ObdeRex", "[SASL] invalid block size. "+ e.getMessage());
			} catch (BadPaddingException e) {
				Log.e("ObdeRex", "[SASL] invalid padding. " + e.getMessage());
			} catch (UnsupportedEncodingException e) {
				Log.e("ObdeRex", "[SASL] Your android device does not support the blowfish algorithm: "+ e.getMessage());
			}

			// Reached only after one of the caught crypto errors, which are logged, so the server
			// still gets CAP END and registration can finish.
			send("CAP END");
		}
	}

	/** Authentification SASL en mode 'plain'. */
	private void authenticatePlain()
	{
		// let's just send the good stuffToSend directly (ala PLAIN mode!)
		String username;
	    // The username falls back to the current nick when empty, and the user name and password
	    // are formatted into one string that is sent in Base64; if encoding throws, nothing is
	    // sent.
	    if(mData.getSASLUsername().length() == 0)
	        username = mMe.getNick();
	    else 
	        username = mData.getSASLUsername();
		
		Log.i("ObdeRex", "Using plain auth with username "+ username);
		String stuffToSend = String.format("", username, username, mData.getSASLPassword());

		try
		{
			send("AUTHENTICATE " + Base64Codec.encode(stuffToSend.getBytes("ISO-8859-1")));
		}catch (IOException uee) {}
	}

	/**
	 * Stores the pending exchange for a name, replacing any earlier one.
	 */
	public void addDHKeyForUser(ProtectedName user, KeyExchange key)
	{
		synchronized (mDHKeys)
		{
			mDHKeys.put(user, key);
		}
	}

	public KeyExchange getDHKeyForUser(ProtectedName user)
	{
		synchronized (mDHKeys)
		{
			return (KeyExchange) mDHKeys.get(user);
		}
	}

	public void removeDHKeyForUser(ProtectedName user)
	{
		synchronized (mDHKeys)
		{
			mDHKeys.remove(user);
		}
	}

	/**
	 * Posts an options-menu invalidation so that UI subscribers can rebuild the menu entries that
	 * depend on a key.
	 */
	public void addKey(ProtectedName pvName, Key key)
	{
		synchronized (mFiSHKeys)
		{
			mFiSHKeys.put(pvName, key);
		}
		EventBus.getDefault().post(new InvalidateOptionsMenuEvent());
	}

	public Key getKey(ProtectedName pvName)
	{
		synchronized (mFiSHKeys)
		{
			return (Key) mFiSHKeys.get(pvName);
		}
	}

	public void removeKey(ProtectedName pvName)
	{
		synchronized (mFiSHKeys)
		{
			mFiSHKeys.remove(pvName);
		}
		EventBus.getDefault().post(new InvalidateOptionsMenuEvent());
	}

	public Blowfish getBlowfish()
	{
		return mBlowfish;
	}

	/** Vérifie la validité des clés cryptographiques et supprime celles périmées. */
	public void checkDHKeysValidity()
	{
		// Iterates over a clone so that expired entries can be removed from the live map without a
		// ConcurrentModificationException.
		synchronized(mDHKeys)
		{
			for(Iterator itr = ((HashMap) mDHKeys.clone()).entrySet().iterator(); itr.hasNext(); )
			{
				Map.Entry entry = (Map.Entry) itr.next();
				if(((KeyExchange) entry.getValue()).hasExpired() == true)
				{
					Log.w("ObdeRex", "Removing expired key for user "+ entry.getKey());
					mDHKeys.remove(entry.getKey());
				}
			}
		}
	}

	public void exchangeFiSHKeys(ProtectedName name)
	{
		// The exchange is stored before the NOTICE goes out, so a reply can find the matching
		// private key.
		KeyExchange dh1080 = new KeyExchange();
		addDHKeyForUser(name, dh1080);

		CharSequence info = getService().getString(R.string.fish_trying_to_open_pv, name);
		addMessageToCurrentView(MessageFormatter.formatWithStars(info, Theme.get().getColor("misc")));

		send(String.format("NOTICE %s :%s", name, com.obderex.dh1080.Utils.pack(dh1080.getPublicKey(), 0)));
	}

	public void addFiSHKey(ProtectedName name, String key)
	{
		addKey(name, new Key(key));
		// With "hide_fish_keys" on, which is the default, the shown message masks the key as
		// "*****".
		String keyFormatted = Utilities.getPreferences().getBoolean("hide_fish_keys", true) ? "*****" : key;
		CharSequence message = getService().getString(R.string.fish_key_changed, name, keyFormatted);
		addMessageToCurrentView(MessageFormatter.formatWithStars(message, Theme.get().getColor("misc")));
	}

	public void deleteFiSHKey(ProtectedName name)
	{
		removeKey(name);
		CharSequence msgKeyRemoved = getService().getString(R.string.fish_key_removed, name);
		addMessageToCurrentView(MessageFormatter.formatWithStars(msgKeyRemoved, Theme.get().getColor("misc")));
	}

	public void onQuitMe()
	{

	}

	public int getId()
	{
		return mId;
	}

	public Query createPV(ProtectedName original, boolean switchTo)
	{
		// The query is linked at creation, stored under the caller's name, announced through a
		// cache event, and switched to only on request.
		Query pv = new Query(this);
		pv.setName(original.getName(true));
		pv.setIsLinked(true);

		CharSequence saying = String.format(getService().getString(R.string.pv_open_message), original);
		saying = MessageFormatter.formatWithStars(saying, Theme.get().getColor("information"));
		pv.addMessage(saying, 4);

		synchronized(mChannelsList)
		{
			mChannelsList.put(original, pv);
		}
		cacheChannel(original, pv);

		if (switchTo)
			switchTo(pv);

		return pv;
	}

	private void cacheChannel(ProtectedName name, Channel channel)
	{
		// Tells subscribers, tagged with this server's id, that a view was added.
		EventBus.getDefault().post(new CacheChannelEvent(getId(), name, channel));
	}

	private void removeChannelFromCache(ProtectedName channelName)
	{
		EventBus.getDefault().post(new RemoveChannelFromCacheEvent(getId(), channelName));
	}

	public Channel createChannel(ProtectedName name)
	{
		// New channels are linked at creation and cached under the given name.
		Channel channel = new Channel(this, true);
		channel.setName(name.getName(true));
		channel.setIsLinked(true);

		synchronized (mChannelsList)
		{
			mChannelsList.put(name, channel);
		}
		cacheChannel(name, channel);

		return channel;
	}

	public ChannelsList createChannelsList()
	{
		// Stored under its own name and switched to, so LIST entries appear in front of the user.
		ChannelsList list = new ChannelsList(this);
		ProtectedName key = new ProtectedName(list.getName());

		synchronized (mChannelsList)
		{
			mChannelsList.put(key, list);
		}
		cacheChannel(key, list);

		switchTo(list);
		return list;
	}

	@Override
	public PageFragment newFragment()
	{
		// The fragment is also kept in mFragment so later calls can reach it.
		mFragment = ServerFragment.newInstance(getId());
		return mFragment;
	}

	public Service getService()
	{
		return mService;
	}

	public void setNick(String nick) {
		mMe.setNick(nick);
	}

	public void onConnectionClosed()
	{
		// Runs under mSocketLock so the reset cannot interleave with send or with the connection
		// thread creating a new manager. All state flags go back to idle, and a pending reconnect
		// is started at the end.
		synchronized (mSocketLock) {
			Log.d("ObdeRex", "Connection is closed!");
			mSocketManager = null;
			mIsConnected = false;
			mIsConnecting = false;
			mIsDisconnecting = false;
			setIsLinked(false);

			if(mShouldReconnect == true)
			{
				mShouldReconnect = false;
				connect(true);
			}
		}
	}

	public void setReconnectFlag(){
		// An idle server reconnects at once; otherwise the flag makes onConnectionClosed reconnect
		// when the current socket has closed.
		if(mSocketManager == null && mIsConnecting == false && mIsConnected == false)
			connect(true);
		else mShouldReconnect = true;
	}

	public void removeReconnectFlag(){
		mShouldReconnect = false;
	}

	public void onDCCError(){
		CharSequence msgError = MessageFormatter.formatError("Unfortunatly, DCC is not possible over 3G, so it isn't and won't be supported");
		addMessage(msgError, 4);
	}

	public void waitForConnectionClosed() throws InterruptedException
	{
		// Blocks until the socket manager's join returns, and returns at once when there is no
		// manager.
		synchronized (mSocketLock)
		{
			if(mSocketManager != null)
				mSocketManager.join();
		}
	}

	public boolean isValidUserRank(Character letter){
		// Checks a rank symbol such as '@' against the symbols from PREFIX.
		return mModeToRank.values().contains(letter);
	}

	public Collection getValidRanks(){
		return mValidRanks;
	}

	@Override
	public boolean isRegistered(){
		// A server counts as registered only when it has a database id above zero.
		return mData != null && mData.getDatabaseID() > 0;
	}

	public IgnoreService getIgnoreService(){
		return mIgnoreService;
	}

	public int getChannelsCount(){
		return mChannelsList.size();
	}

	public KeyManager[] getKeyManager()
	{
		// Returns null unless a certificate file is configured and the key store loads. The PKCS12
		// file is loaded with the stored password, a null one being treated as empty; each failure
		// is reported on the server view and leaves the result null.
		KeyManager[] keyManagers = null;

		if(mData.isUsingSSLCertificate() && Strings.isNullOrEmpty(mData.getSSLCertificateFile()) == false)
		{
			File certificateFile = new File(Utilities.getCertificateFolderRoot(), mData.getSSLCertificateFile());
			if(! certificateFile.exists())
				addMessage(MessageFormatter.formatError(getContext().getString(R.string.keystore_file_not_exists, certificateFile)),
						4);
			else
			{
				try
				{
					KeyStore ks = KeyStore.getInstance("PKCS12");

					Log.i("ObdeRex", "Loading certificate: "+ certificateFile);
					InputStream certificateInputStream = null;
					int errorCode = 0;
					String errorDetail = null;
					try {
						certificateInputStream = new FileInputStream(certificateFile);
						String alertMessage = getContext().getString(R.string.loading_keystore);
						addMessage(MessageFormatter.formatInfo(alertMessage), 4);

						String keystorePassword = mData.getSSLCertificatePassword() == null
								? ""
										: mData.getSSLCertificatePassword();

						ks.load(certificateInputStream, keystorePassword.toCharArray());

						alertMessage = getContext().getString(R.string.keystore_loaded);
						addMessage(MessageFormatter.formatInfo(alertMessage), 4);
					} catch (FileNotFoundException e) {
						errorCode = R.string.keystore_file_not_exists;
						errorDetail = certificateFile.toString();
					} catch (NoSuchAlgorithmException e) {
						errorCode = R.string.keystore_error;
						errorDetail = e.getLocalizedMessage();
					} catch (CertificateException e) {
						errorCode = R.string.keystore_error;
						errorDetail = e.getLocalizedMessage();
					} catch (IOException e) {
						errorCode = R.string.keystore_error;
						errorDetail = e.getLocalizedMessage();
					}
					finally
					{
						if(certificateInputStream != null){
							try {
								certificateInputStream.close();
							} catch (IOException e) { }
						}
						// errorCode stays 0 unless a catch block stored a string resource id, so
						// only real failures are reported; the detail text is included when one
						// was captured.
						if(errorCode > 0)
						{
							if(errorDetail == null)
								addMessage(MessageFormatter.formatError(getContext().getString(errorCode)), 4);
							else
								addMessage(MessageFormatter.formatError(getContext().getString(errorCode, errorDetail))
										, 4);
						}
					}

					try
					{
						// Builds key managers with the platform's default algorithm from the
						// loaded store; errors are shown with their message when one is available.
						KeyManagerFactory keyFactory =  KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						keyFactory.init(ks, "".toCharArray());
						keyManagers = keyFactory.getKeyManagers();
					} catch (NoSuchAlgorithmException e1) {
						String errorMessage = e1.getLocalizedMessage();
						if( errorMessage == null )
						{
							errorMessage = getContext().getString(R.string.keystore_error);
							addMessage(MessageFormatter.formatError(errorMessage), 4);
						}
						else
						{
							errorMessage = getContext().getString(R.string.keystore_error, errorMessage);
							addMessage(MessageFormatter.formatError(errorMessage), 4);
						}
					} catch (UnrecoverableKeyException e1) {
						String errorMessage = e1.getLocalizedMessage();
						if( errorMessage == null )
						{
							errorMessage = getContext().getString(R.string.keystore_error);
							addMessage(MessageFormatter.formatError(errorMessage), 4);
						}
						else
						{
							errorMessage = getContext().getString(R.string.keystore_error, errorMessage);
							addMessage(MessageFormatter.formatError(errorMessage), 4);
						}
					}

				} catch (KeyStoreException e1) {
					final String errorMessage = getContext().getString(R.string.keystore_error, e1.getLocalizedMessage());
					addMessage(MessageFormatter.formatError(errorMessage), 4);
				}
			}
		}
		return keyManagers;
	}
	private void createHLRegex()
	{
		// The nick is quoted so that characters such as '|' or '[' match literally, and matching
		// ignores case.
		String quotedItem = Pattern.quote(mMe.getNick());
		mHLRegex = Pattern.compile(String.format("", quotedItem), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	@Override
	public CharSequence getDisplayName()
	{
		// The server name is coloured with the title colour and then styled by its current state.
		CharSequence title = MessageFormatter.colorText(getName(), Theme.get().getColor("title"));
		title = ChannelFragment.stateToColoredText(getState(), title);
		return title;
	}

	public void onEvent(NoSubscriberEvent event) {
		// EventBus reports an event that had no subscriber; when a new-nick request found nobody
		// to answer it, registration cannot continue, so the server disconnects and keeps its
		// channels.
		if (event.originalEvent instanceof RequestNewNickEvent)
			disconnect(false);
	}

	/**
	 * Représente les données d'un serveur IRC, en provenance du stockage ou à destination de celui-ci. Cet objet compte aussi une liste de
	 * 'notify' (regex pour reconnaitre la notification) et une 'notifyListAsText', une copie brute de la liste donnée, utilisée pour
	 * manipuler le notifyList.
	 */
	public static class Data
	{
		/**
		 * Settings of one server as loaded from or saved to storage; the port defaults to 6667.
		 */
		private String mAddress = "";
		private int mPort = 6667;
		private boolean mSecuredConnection = false;
		private boolean mUsingSSLCertificate = false;
		private String mSSLCertificateFile = "";
		private String mSSLCertificatePassword = "";
		/**
		 * Marked transient, so serializers that honour the modifier skip it and a restored object
		 * gets the platform default charset.
		 */
		private transient Charset mCharset = Charset.defaultCharset();

		private String mNick = "";
		private String mAlternativeNick = "";
		private String mIdent = "";
		private String mPassword = "";
		private boolean mUsingAuthenticationService = false;
		/**
		 * Selects the authentication mode: 0 is the NickServ IDENTIFY flow in onNotice, and 1
		 * starts CAP and SASL in the handshake.
		 */
		private int mAuthenticationService = 0;
		private String mNickservNick = "";
		private String mNickservPassword = "";
		/**
		 * 0 makes onAuthenticate use PLAIN and 1 the DH Blowfish exchange; any other value ends
		 * negotiation.
		 */
		private int mSASLAuthenticationType = 0;
		private String mSASLUsername = "";
		private String mSASLPassword = "";

		/** Identifiant dans la base de donnée. */
		private int mDatabaseID = 0;
		/** Nom du serveur. */
		private String mName = "";
		/** Serveur en autoconnect? */
		private boolean mAutoConnect = false;
		/** Auto-join des channels? */
		private boolean mAutoJoiningChannels = true;
		/** Caractère de correction de damier de channel. */
		private char mChannelCorrectionChar = '\0';
		/** Liste des channels à rejoindre à la connexion. */
		private ArrayList<Channel.Data> mChannels;
		/** Liste des commandes à envoyer à la connexion. */
		private ArrayList<String> mCustomCommands;
		/** Liste des expressions utilisées pour identifier un HL complexe. */
		private ArrayList<Pattern> mNotifyList;
		/** La liste des 'notify' brute. */
		private ArrayList<String> mNotifyListAsText;

		@Override
		public String toString()
		{
			return mName;
		}
		public String getAddress()
		{
			return mAddress;
		}
		public void setAddress(String address)
		{
			mAddress = address;
		}
		public int getPort()
		{
			return mPort;
		}
		public void setPort(int port)
		{
			mPort = port;
		}
		public boolean isSecuredConnection()
		{
			return mSecuredConnection;
		}
		public void setSecuredConnection(boolean securedConnection)
		{
			mSecuredConnection = securedConnection;
		}
		public boolean isUsingSSLCertificate()
		{
			return mUsingSSLCertificate;
		}
		public void setUsingSSLCertificate(boolean usingSSLCertificate)
		{
			mUsingSSLCertificate = usingSSLCertificate;
		}
		public String getSSLCertificateFile() {
			return mSSLCertificateFile;
		}
		public void setSSLCertificateFile(String certificateFile){
			mSSLCertificateFile = certificateFile;
		}
		public String getSSLCertificatePassword() {
			return mSSLCertificatePassword;
		}
		public void setSSLCertificatePassword(String value) {
			mSSLCertificatePassword = value;
		}
		public Charset getCharset()
		{
			return mCharset;
		}
		public void setCharset(Charset charset)
		{
			mCharset = charset;
		}
		public String getNick()
		{
			return mNick;
		}
		public void setNick(String nick)
		{
			mNick = nick;
		}
		public String getAlternativeNick()
		{
			return mAlternativeNick;
		}
		public void setAlternativeNick(String alternativeNick)
		{
			mAlternativeNick = alternativeNick;
		}
		public String getIdent()
		{
			return mIdent;
		}
		public void setIdent(String ident)
		{
			mIdent = ident;
		}
		public String getPassword()
		{
			return mPassword;
		}
		public void setPassword(String password)
		{
			mPassword = password;
		}
		public boolean isUsingAuthenticationService()
		{
			return mUsingAuthenticationService;
		}
		public void setUsingAuthenticationService(boolean usingAuthenticationService)
		{
			mUsingAuthenticationService = usingAuthenticationService;
		}	
		public int getAuthenticationService(){
			return mAuthenticationService;
		}
		public void setAuthenticationService(int authenticationService){
			mAuthenticationService = authenticationService;
		}
		public String getNickservNick()
		{
			return mNickservNick;
		}
		public void setNickservNick(String nickservNick)
		{
			mNickservNick = nickservNick;
		}
		public String getNickservPassword()
		{
			return mNickservPassword;
		}
		public void setNickservPassword(String nickservPassword)
		{
			mNickservPassword = nickservPassword;
		}
		public int getSASLAuthenticationType(){
			return mSASLAuthenticationType;
		}
		public void setSASLAuthenticationType(int saslAuthenticationType){
			mSASLAuthenticationType = saslAuthenticationType;
		}
		public String getSASLUsername(){
			return mSASLUsername;
		}
		public void setSASLUsername(String saslUsername){
			mSASLUsername = saslUsername;
		}
		public String getSASLPassword(){
			return mSASLPassword;
		}
		public void setSASLPassword(String saslPassword){
			mSASLPassword = saslPassword;
		}
		public int getDatabaseID()
		{
			return mDatabaseID;
		}
		public void setDatabaseID(int databaseID)
		{
			mDatabaseID = databaseID;
		}
		public String getName()
		{
			return mName;
		}
		public void setName(String name)
		{
			mName = name;
		}
		public boolean isAutoConnect()
		{
			return mAutoConnect;
		}
		public void setAutoConnect(boolean autoConnect)
		{
			mAutoConnect = autoConnect;
		}
		public boolean isAutoJoiningChannels()
		{
			return mAutoJoiningChannels;
		}
		public void setAutoJoiningChannels(boolean autoJoiningChannels)
		{
			mAutoJoiningChannels = autoJoiningChannels;
		}
		public char getChannelCorrectionChar()
		{
			return mChannelCorrectionChar;
		}
		public void setChannelCorrectionChar(char channelCorrectionChar)
		{
			mChannelCorrectionChar = channelCorrectionChar;
		}
		public ArrayList<Channel.Data> getChannels()
		{
			return mChannels;
		}
		public void setChannels(ArrayList<Channel.Data> value)
		{
			mChannels = value;
		}

		public ArrayList<String> getCustomCommands()
		{
			return mCustomCommands;
		}
		public void setCustomCommands(ArrayList<String> value)
		{
			mCustomCommands = value;
		}
		public ArrayList<Pattern> getNotifyList()
		{
			return mNotifyList;
		}
		public ArrayList<String> getNotifyListAsText()
		{
			return mNotifyListAsText;
		}

	
		/**
		 * A null list leaves both lists unchanged. Otherwise each entry is compiled through
		 * addToNotifyList and a raw copy is kept, so addToNotifyList needs this method to have
		 * created mNotifyList first.
		 */
		public void setNotifyList(ArrayList<String> value)
		{
			if(value != null)
			{
				mNotifyList = new ArrayList(value.size());
				Iterator iterator = value.iterator();
				while(iterator.hasNext())
					addToNotifyList((String) iterator.next());
				mNotifyListAsText = new ArrayList(value);
			}
		}
		public void addToNotifyList(String item) {
			// Each item is quoted so that it matches literally, ignoring case; items added this
			// way do not update the raw text list.
			String quotedItem = Pattern.quote(item);
			Pattern pattern = Pattern.compile(String.format("", quotedItem), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			mNotifyList.add(pattern);
		}
	}
}
