package com.obderex.irc;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Représente les données d'un serveur IRC, en provenance du stockage ou à destination de celui-ci. Cet objet compte aussi une liste de
 * 'notify' (regex pour reconnaitre la notification) et une 'notifyListAsText', une copie brute de la liste donnée, utilisée pour
 * manipuler le notifyList.
 */
public class Server$Data
{
	private String mAddress = "";
	private int mPort = 6667;
	private boolean mSecuredConnection = false;
	private boolean mUsingSSLCertificate = false;
	private String mSSLCertificateFile = "";
	private String mSSLCertificatePassword = "";
	private transient Charset mCharset = Charset.defaultCharset();

	private String mNick = "";
	private String mAlternativeNick = "";
	private String mIdent = "";
	private String mPassword = "";
	private boolean mUsingAuthenticationService = false;
	private int mAuthenticationService = 0;
	private String mNickservNick = "";
	private String mNickservPassword = "";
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
	private ArrayList mChannels;
	/** Liste des commandes à envoyer à la connexion. */
	private ArrayList mCustomCommands;
	/** Liste des expressions utilisées pour identifier un HL complexe. */
	private ArrayList mNotifyList;
	/** La liste des 'notify' brute. */
	private ArrayList mNotifyListAsText;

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
	public ArrayList getChannels()
	{
		return mChannels;
	}
	public void setChannels(ArrayList value)
	{
		mChannels = value;
	}

	public ArrayList getCustomCommands()
	{
		return mCustomCommands;
	}
	public void setCustomCommands(ArrayList value)
	{
		mCustomCommands = value;
	}
	public ArrayList getNotifyList()
	{
		return mNotifyList;
	}
	public ArrayList getNotifyListAsText()
	{
		return mNotifyListAsText;
	}

	
	public void setNotifyList(ArrayList value)
	{
		if(value != null)
		{
			mNotifyList = new ArrayList(value.size());
			Iterator iterator = ((List<String>) value).iterator();
			while(iterator.hasNext())
				addToNotifyList((String) iterator.next());
			mNotifyListAsText = new ArrayList(value);
		}
	}
	public void addToNotifyList(String item) {
		String quotedItem = Pattern.quote(item);
		Pattern pattern = Pattern.compile(String.format("", quotedItem), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		mNotifyList.add(pattern);
	}
}
