/*
 * Stores IRC server and channel settings in a local SQLite database through SQLiteOpenHelper, and
 * converts between table rows and Server.Data or Channel.Data objects. The static save methods
 * build a ContentValues row. They insert when the object has no database id yet and otherwise
 * update the row with that id, each inside its own transaction. The cursor converters read columns
 * by name and undo the encodings used on save: flags as "1"/"0", custom commands joined by
 * newlines, and notify entries joined by character code 2. The instance side creates both tables
 * and the default servers, migrates older schemas one version at a time, and turns on foreign keys
 * at every open so that deleting a server cascades to its channels.
 */
package com.obderex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obderex.db.schema.Schema;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every column name used in the save methods and cursor converters must match a column created in
 * onCreate or added in onUpgrade, because rows are built and read by column name.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Sauvegarde les informations d'un serveur en base
	 * 
	 * @param db Connexion à la base de données
	 * @param server Informations du serveur à sauvegarder
	 */
	public static void serverInfosToDb(SQLiteDatabase db, Server.Data server) {
		db.beginTransaction();
		
		try {
			// An id of zero or below marks an object that has never been stored, while a positive
			// id is the INTEGER PRIMARY KEY of its row.
			boolean isInsert = server.getDatabaseID() <= 0;
			
			final ContentValues insertValues = new ContentValues();
			insertValues.put("name", server.getName());
			insertValues.put("address", server.getAddress());
			insertValues.put("port", server.getPort());
			// Flags are written as the strings "1" and "0"; the TINYINT columns have integer
			// affinity in SQLite, so they are stored as numbers and read back with getInt and
			// intToBool.
			insertValues.put("autoconnect", booleanToString(server.isAutoConnect()));
			insertValues.put("password", server.getPassword());
			// The stored name is passed to Charset.forName in dbToServerInfos, so it must be a
			// name that forName accepts.
			insertValues.put("charset", server.getCharset().displayName());
			insertValues.put("ssl", booleanToString(server.isSecuredConnection()));
			insertValues.put("nick", server.getNick());
			insertValues.put("altnick", server.getAlternativeNick());
			// Put as a Boolean, which SQLite binding stores as 1 or 0, so it reads back the same
			// way as the string-encoded flags.
			insertValues.put("auth_on", server.isUsingAuthenticationService());
			insertValues.put("auth_service", server.getAuthenticationService());
			insertValues.put("nickserv_nick", server.getNickservNick());
			insertValues.put("nickserv_passwd", server.getNickservPassword());
			insertValues.put("sasl_auth_type", server.getSASLAuthenticationType());
			insertValues.put("sasl_username", server.getSASLUsername());
			insertValues.put("sasl_pwd", server.getSASLPassword());
			insertValues.put("autojoin", booleanToString(server.isAutoJoiningChannels()));
			// A correction char of 0 means none and is stored as an empty string; '#' is stored as
			// "#", and dbToServerInfos turns "" back into 0.
			insertValues.put("channel_startchar", server.getChannelCorrectionChar() == 0 ? "" : String.valueOf(server.getChannelCorrectionChar()));
			// Commands are joined with newlines, so ["/a", "/b"] becomes "/a\n/b".
			insertValues.put("custom_command", inlineCustomCommand(server.getCustomCommands()));
			insertValues.put("ident", server.getIdent());
			// Notify entries are joined with character code 2 as separator, the format
			// dbHlTextToArrayList splits on.
			insertValues.put("hl_text", arrayListHlTextToDb(server.getNotifyListAsText()));
			insertValues.put("use_ssl_certificate", booleanToString(server.isUsingSSLCertificate()));
			insertValues.put("ssl_certificate", server.getSSLCertificateFile());
			insertValues.put("ssl_certificate_password", server.getSSLCertificatePassword());

			if (isInsert) {
				// INSERT
				db.insert("servers", "nick", insertValues);
			} else {
				// UPDATE
				db.update("servers", insertValues, "id = ?", new String[] {Integer.toString(server.getDatabaseID())});
			}
			
			// Marking success before endTransaction commits the row; if an exception escapes
			// earlier, endTransaction rolls back instead.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Sauvegarde les informations d'un canal en base
	 * 
	 * @param db Connexion à la base de données
	 * @param channel Informations du canal à sauvegarder
	 * @return true si l'opération à réussi, sinon false
	 */
	public static boolean channelInfosToDb(SQLiteDatabase db, Channel.Data channel) {
		// Holds the new row id after an insert or the number of changed rows after an update, and
		// stays 0 if neither call returns.
		long resultInsert = 0;
		db.beginTransaction();
		
		try {
			boolean isInsert = channel.getDatabaseID() <= 0;
			
			final ContentValues insertValues = new ContentValues();
			// Read back in dbToChannelInfos by wrapping the stored text in a new ProtectedName.
			insertValues.put("channel_name", channel.getName().getName(true));
			insertValues.put("channel_key", channel.getKey());
			// With foreign keys on, this must be an existing servers.id, otherwise the insert
			// fails and the method returns false.
			insertValues.put("id_server", channel.getDatabaseServerID());
			insertValues.put("autojoin", channel.isAutoJoin());
			insertValues.put("fish_key", channel.getFiSHKey());

			// The UNIQUE (id_server, channel_name) constraint makes inserting a second channel
			// with the same name on the same server fail, and the method then returns false.
			if (isInsert) {
				// INSERT
				resultInsert = db.insert("channels", "channel_key", insertValues);
			} else {
				// UPDATE
				resultInsert = db.update("channels", insertValues, "channel_id = ?", new String[] {Integer.toString(channel.getDatabaseID())});
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// insert renvoie -1 en cas d'erreur, update renvoie le nombre de lignes modifiées
		if (resultInsert <= 0) {
			return false;
		}
		
		return true;
	}

	private static String booleanToString(boolean value) {
		return value ? "1" : "0";
	}
	
	/**
	 * Any nonzero value counts as true, so 2 maps to true as well as 1.
	 */
	private static boolean intToBool(int value) {
		return value != 0;
	}
	
	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
	
	/**
	 * Returns "" for null or an empty list; ["foo", "bar"] becomes "foo", character 2, "bar".
	 */
	private static String arrayListHlTextToDb(ArrayList<String> hl_text) {
		if (hl_text == null)
			return "";
		
		final StringBuilder builder = new StringBuilder();
		for (String hlText : hl_text) {
			builder.append(hlText);
			builder.append((char)2);
		}
		
		// Retire le dernier séparateur
		if (builder.length() > 0)
			builder.setLength(builder.length() - 1);
		
		return builder.toString();
	}
	
	/**
	 * Returns "" for a null or empty list, which inlineToCustomCommand reads back as null rather
	 * than as an empty list.
	 */
	private static String inlineCustomCommand(ArrayList<String> commands) {
		if (commands == null)
			return "";
		
		if (commands.size() == 0)
			return "";
		
		final StringBuilder builder = new StringBuilder();
		
		for (String command : commands) {
			builder.append(command).append("\n");
		}
		
		String inline = builder.toString();
		
		if (inline.lastIndexOf('\n') >= 0) {
			// Drops the newline appended after the last command, so a single command "/a" is
			// stored as "/a".
			inline = inline.substring(0, inline.length() - 1);
		}
		
		return inline;
	}

	private static ArrayList<String> inlineToCustomCommand(String inline) {
		// Null or empty text gives null, not an empty list.
		if (inline == null || inline.length() == 0)
			return null;
		
		// Séparation de la ligne en multiple commandes
		String[] customCommands = inline.split("\n");
		ArrayList<String> commandsList = new ArrayList<String>(customCommands.length);
		commandsList.addAll(Arrays.asList(customCommands));
		return commandsList;
	}

	private static ArrayList<String> dbHlTextToArrayList(String hl_text) {
		// The argument must not be null, because length() is called on it directly; the column
		// defaults to '' for rows inserted without it.
		if (hl_text.length() == 0)
			return null;
		
		// Character 2 is not a regex metacharacter, so split treats it as a literal separator.
		String[] hlText = hl_text.split(Character.toString((char) 2));
		ArrayList<String> list = new ArrayList<String>(hlText.length);
		
		for (String tx : hlText) {
			// Entries that are blank after trimming are dropped, so "foo", 2, " ", 2, "bar" gives
			// ["foo", "bar"]; kept entries are not trimmed.
			if (tx.trim().length() > 0)
				list.add(tx);
		}
				
		return list;
	}
	
	// ========================================================================
	// Convertisseurs de curseur
	// ========================================================================
	
	public static Server.Data dbToServerInfos(Cursor c) {
		// On récupère les index des colonnes
		final int id_pos = c.getColumnIndex("id");
		final int name_pos = c.getColumnIndex("name");
		final int address_pos = c.getColumnIndex("address");
		final int port_pos = c.getColumnIndex("port");
		final int password_pos = c.getColumnIndex("password");
		final int autoconnect_pos = c.getColumnIndex("autoconnect");
		final int ssl_pos = c.getColumnIndex("ssl");
		final int charset_pos = c.getColumnIndex("charset");
		final int nick_pos = c.getColumnIndex("nick");
		final int altnick_pos = c.getColumnIndex("altnick");
		final int auth_on_pos = c.getColumnIndex("auth_on");
		final int auth_service_pos = c.getColumnIndex("auth_service");
		final int nickserv_nick_pos = c.getColumnIndex("nickserv_nick");
		final int nickserv_passwd_pos = c.getColumnIndex("nickserv_passwd");
		final int sasl_auth_type_pos = c.getColumnIndex("sasl_auth_type");
		final int sasl_username_pos = c.getColumnIndex("sasl_username");
		final int sasl_pwd_pos = c.getColumnIndex("sasl_pwd");
		final int autojoinOnKick_pos = c.getColumnIndex("autojoin");
		final int channel_startchar_pos = c.getColumnIndex("channel_startchar");
		final int custom_command_pos = c.getColumnIndex("custom_command");
		final int ident_pos = c.getColumnIndex("ident");
		final int hl_text_pos = c.getColumnIndex("hl_text");
		final int use_ssl_certificate_pos = c.getColumnIndex("use_ssl_certificate");
		final int ssl_certificate_pos = c.getColumnIndex("ssl_certificate");
		final int ssl_certificate_password_pos = c.getColumnIndex("ssl_certificate_password");
				
		Server.Data server = new Server.Data();
		
		server.setDatabaseID(c.getInt(id_pos));
		server.setName(c.getString(name_pos));
		server.setAddress(c.getString(address_pos));
		// Text fields that may be NULL in the row are mapped to "", while name and address are
		// passed through unchanged.
		server.setPassword(nullToEmpty(c.getString(password_pos)));
		server.setPort(c.getInt(port_pos));
		server.setSecuredConnection(intToBool(c.getInt(ssl_pos)));
		// Charset.forName throws if the stored name is null or unknown; the column defaults to
		// 'UTF-8'.
		server.setCharset(Charset.forName(c.getString(charset_pos)));
		server.setAutoConnect(intToBool(c.getInt(autoconnect_pos)));
		server.setNick(nullToEmpty(c.getString(nick_pos)));
		server.setAlternativeNick(nullToEmpty(c.getString(altnick_pos)));
		server.setUsingAuthenticationService(intToBool(c.getInt(auth_on_pos)));
		server.setAuthenticationService(c.getInt(auth_service_pos));
		server.setNickservNick(nullToEmpty(c.getString(nickserv_nick_pos)));
		server.setNickservPassword(nullToEmpty(c.getString(nickserv_passwd_pos)));
		server.setSASLAuthenticationType(c.getInt(sasl_auth_type_pos));
		server.setSASLUsername(nullToEmpty(c.getString(sasl_username_pos)));
		server.setSASLPassword(nullToEmpty(c.getString(sasl_pwd_pos)));
		server.setAutoJoiningChannels(intToBool(c.getInt(autojoinOnKick_pos)));
		
		final String channelStartChar = nullToEmpty(c.getString(channel_startchar_pos));
		// Only the first character is used: "" gives 0 (no correction char) and "#" gives '#'.
		server.setChannelCorrectionChar(channelStartChar.length() == 0 ? 0 : channelStartChar.charAt(0));
		
		server.setCustomCommands(inlineToCustomCommand(c.getString(custom_command_pos)));
		server.setIdent(nullToEmpty(c.getString(ident_pos)));
		// Passes null to setNotifyList when hl_text is empty, and throws if the column is NULL.
		server.setNotifyList(dbHlTextToArrayList(c.getString(hl_text_pos)));
		
		server.setUsingSSLCertificate(intToBool(c.getInt(use_ssl_certificate_pos)));
		server.setSSLCertificateFile(nullToEmpty(c.getString(ssl_certificate_pos)));
		server.setSSLCertificatePassword(nullToEmpty(c.getString(ssl_certificate_password_pos)));
		
		return server;
	}
	
	public static Channel.Data dbToChannelInfos(Cursor c) {
		final int id_pos = c.getColumnIndex("channel_id");
		final int name_pos = c.getColumnIndex("channel_name");
		final int key_pos = c.getColumnIndex("channel_key");
		final int id_server_pos = c.getColumnIndex("id_server");
		final int autojoin_pos = c.getColumnIndex("autojoin");
		final int fish_key_pos = c.getColumnIndex("fish_key");
		
		Channel.Data channel = new Channel.Data();
		
		channel.setDatabaseID(c.getInt(id_pos));
		channel.setDatabaseServerID(c.getInt(id_server_pos));
		channel.setName(new ProtectedName(c.getString(name_pos)));
		channel.setKey(nullToEmpty(c.getString(key_pos)));
		channel.setAutoJoin(intToBool(c.getInt(autojoin_pos)));
		channel.setFiSHKey(nullToEmpty(c.getString(fish_key_pos)));
		
		// Returns null instead of the channel when the name read back is null or empty, so callers
		// must skip null results.
		return channel.getName() == null || channel.getName().getName().length() == 0 ? null : channel;
	}
	
	// ========================================================================
	// Surcharge de méthodes SQLiteOpenHelper
	// ========================================================================

	public DbHelper(Context context)
	{
		this(context, "ObdeRex_v4");
	}
	
	public DbHelper(Context context, String dbName)
	{
		// SQLiteOpenHelper compares Schema.DB_VERSION with the version stored in the database to
		// decide whether to call onCreate or onUpgrade.
		super(context, dbName, null, Schema.DB_VERSION);
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		Log.i("ObdeRex", "Creating database...");
		
		// Both tables are created in one transaction, so a failure in either leaves neither.
		db.beginTransaction();
		
		try {
			db.execSQL(
					"CREATE TABLE servers("
					+ "id INTEGER PRIMARY KEY,"
					+ "name VARCHAR,"
					+ "address VARCHAR,"
					+ "port INT,"
					+ "autoconnect TINYINT(1) DEFAULT 0,"
					+ "password VARCHAR,"
					+ "charset VARCHAR DEFAULT 'UTF-8',"
					+ "ssl TINYINT(1) DEFAULT 0,"
					+ "nick VARCHAR DEFAULT '',"
					+ "altnick VARCHAR DEFAULT '',"
					+ "auth_on TINYINT(1) DEFAULT 0," // Is auth_service use
					+ "nickserv_nick VARCHAR DEFAULT '', "
					+ "ident VARCHAR DEFAULT '',"
					+ "hl_text VARCHAR DEFAULT '',"
					+ "nickserv_passwd VARCHAR DEFAULT '',"
					+ "sasl_auth_type TINYINT(1) DEFAULT 0,"
					+ "sasl_username TEXT DEFAULT '',"
					+ "sasl_pwd TEXT DEFAULT '',"
					+ "auth_service TINYINT(1) DEFAULT 0,"
					+ "autojoin TINYINT(1) DEFAULT 1,"
					+ "channel_startchar CHARACTER DEFAULT '#',"
					+ "custom_command TEXT DEFAULT '',"
					+ "use_ssl_certificate TINYINT(1) DEFAULT 0,"
					+ "ssl_certificate VARCHAR DEFAULT '',"
					+ "ssl_certificate_password VARCHAR DEFAULT ''"
					+ ");"
			);
			
			// ON DELETE CASCADE removes a server's channels when the server row is deleted, but
			// only while foreign keys are enabled, which onOpen does.
			db.execSQL(
					"CREATE TABLE channels("
					+ "channel_id INTEGER PRIMARY KEY,"
					+ "id_server INTEGER,"
					+ "channel_name VARCHAR,"
					+ "channel_key VARCHAR,"
					+ "fish_key VARCHAR DEFAULT '',"
					+ "autojoin TINYINT(1) DEFAULT 1,"
					+ "CONSTRAINT uc_channel UNIQUE (id_server,channel_name),"
					+ "FOREIGN KEY(id_server) REFERENCES servers(id) ON UPDATE CASCADE ON DELETE CASCADE"
					+ ");"
			);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// Runs after the table transaction has committed and inserts the default servers in a
		// separate transaction.
		FillDBWithDefaultValues(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		
		// Activation du support des clés étrangères (désactivé par défaut sous Android)
		db.execSQL("PRAGMA foreign_keys=ON;");
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion)
	{
		Log.i("ObdeRex", "Upgrading database from version " + oldVersion + " to " + newVersion);
		
		db.beginTransaction();
		
		try {
			// Pas de break : chaque version applique aussi les mises à jour suivantes
			switch (oldVersion) {
			case 4:
				db.execSQL("ALTER TABLE servers ADD channel_startchar CHARACTER(1) DEFAULT '#'");
			case 5:
				db.execSQL("ALTER TABLE servers ADD custom_command TEXT DEFAULT ''");
				// Upgrading from version 5 or 4 also adds this server row, which fresh databases
				// get from FillDBWithDefaultValues.
				db.execSQL("INSERT INTO servers (name,address,port,autoconnect,password,charset) VALUES ('KottNet (EN)', 'irc.kottnet.net', 6667, 0, '', 'UTF-8');");
			case 7:
				db.execSQL("ALTER TABLE servers ADD auth_service TINYINT(1) DEFAULT 0");
				db.execSQL("ALTER TABLE servers ADD sasl_username TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE servers ADD sasl_pwd TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE servers ADD sasl_auth_type TINYINT(1) DEFAULT 0");
			case 8:
				db.execSQL("ALTER TABLE servers ADD auth_on TINYINT(1) DEFAULT 0");
			case 9:
				db.execSQL("ALTER TABLE servers ADD ident VARCHAR DEFAULT ''");
				db.execSQL("ALTER TABLE servers ADD hl_text VARCHAR DEFAULT ''");
			case 10:
				db.execSQL("ALTER TABLE channels ADD fish_key VARCHAR DEFAULT ''");
				db.execSQL("ALTER TABLE channels ADD autojoin TINYINT(1) DEFAULT 1");
			case 11:
				db.execSQL("ALTER TABLE servers ADD use_ssl_certificate TINYINT(1) DEFAULT 0");
				db.execSQL("ALTER TABLE servers ADD ssl_certificate VARCHAR DEFAULT ''");
				db.execSQL("ALTER TABLE servers ADD ssl_certificate_password VARCHAR DEFAULT ''");
				// Case 11 is the final step, so every upgrade path ends here.
				break;
			}
			
			// All ALTER and INSERT statements commit together; if one throws, the whole upgrade
			// rolls back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Only name, address, port, autoconnect, password, charset and nickserv_nick are given, so
	 * other columns take their schema defaults, such as autojoin 1 and channel_startchar '#'.
	 */
	private void FillDBWithDefaultValues(SQLiteDatabase db) {
		db.beginTransaction();
		
		try {
			db.execSQL("INSERT INTO servers (name,address,port,autoconnect,password,charset, nickserv_nick) VALUES ('freenode (EN)', 'irc.freenode.net', 6667, 0, '', 'UTF-8', 'NickServ');");
			db.execSQL("INSERT INTO servers (name,address,port,autoconnect,password,charset, nickserv_nick) VALUES ('EpiKnet (FR)', 'irc.epiknet.org', 6667, 0, '', 'UTF-8', 'Themis');");
			db.execSQL("INSERT INTO servers (name,address,port,autoconnect,password,charset, nickserv_nick) VALUES ('QuakeNet (EN)', 'irc.quakenet.org', 6667, 0, '', 'UTF-8', 'NickServ');");
			db.execSQL("INSERT INTO servers (name,address,port,autoconnect,password,charset, nickserv_nick) VALUES ('UnderNet (EN)', 'irc.undernet.org', 6667, 0, '', 'UTF-8', 'NickServ');");
			db.execSQL("INSERT INTO servers (name,address,port,autoconnect,password,charset, nickserv_nick) VALUES ('KottNet (EN)', 'irc.kottnet.net', 6667, 0, '', 'UTF-8', 'NickServ');");
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
