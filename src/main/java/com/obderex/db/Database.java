package com.obderex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;

import java.util.ArrayList;

/**
 * Access to the saved servers and favourite channels. sServers is the in-memory copy that the
 * preference screens and the servers dialog work on; the other methods write single changes back
 * through DbHelper.
 */
public class Database {

	/**
	 * Saved servers, each with its channels. loadConfiguration refills this same list, so adapters
	 * that wrap it stay valid.
	 */
	public static ArrayList<Server.Data> sServers = new ArrayList<Server.Data>();

	/** One helper, hence one connection, for the whole process. */
	private static DbHelper sHelper;

	/**
	 * Always the shared sHelper, whichever context built this object.
	 */
	private final DbHelper mHelper;

	public Database(Context context) {
		// The lock makes sure two threads never build two helpers.
		synchronized (Database.class) {
			if (sHelper == null) {
				// The application context keeps the process-wide helper from holding an activity.
				sHelper = new DbHelper(context.getApplicationContext());
			}
			mHelper = sHelper;
		}
	}

	/**
	 * Reads every server, in the order they were saved, and gives each one the list of its
	 * channels (an empty list when it has none).
	 */
	public void loadConfiguration() {
		final SQLiteDatabase db = mHelper.getReadableDatabase();
		// The servers are read into a separate list. An exception leaves sServers as it was.
		final ArrayList<Server.Data> servers = new ArrayList<Server.Data>();

		Cursor c = db.query("servers", null, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				servers.add(DbHelper.dbToServerInfos(c));
			}
		} finally {
			c.close();
		}

		for (Server.Data server : servers) {
			ArrayList<Channel.Data> channels = new ArrayList<Channel.Data>();

			// Ordered by channel_id, so the channels come back in the order they were first saved.
			c = db.query("channels", null, "id_server = ?", new String[] {Integer.toString(server.getDatabaseID())}, null, null, "channel_id");
			try {
				while (c.moveToNext()) {
					// dbToChannelInfos gives null for a row without a name
					Channel.Data channel = DbHelper.dbToChannelInfos(c);
					if (channel != null) {
						channels.add(channel);
					}
				}
			} finally {
				c.close();
			}

			server.setChannels(channels);
		}

		sServers.clear();
		sServers.addAll(servers);
	}

	/**
	 * Saves the server. A new one (database ID of 0 or below) gets the ID SQLite gave its row, so
	 * that later saves update it and its channels can refer to it.
	 */
	public void insertOrUpdateServer(Server.Data server) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		// Decided before the write, because after an insert the ID tells nothing.
		final boolean isInsert = server.getDatabaseID() <= 0;

		// The row id is read in the same transaction, hence on the connection that inserted it.
		db.beginTransaction();
		try {
			DbHelper.serverInfosToDb(db, server);
			if (isInsert) {
				server.setDatabaseID((int) lastInsertId(db));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Saves the channel; false when SQLite refused it (for example a channel of the same name
	 * already saved for that server). A new channel gets the ID of its row.
	 */
	public boolean insertOrUpdateChannel(Channel.Data channel) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final boolean isInsert = channel.getDatabaseID() <= 0;
		boolean saved;

		db.beginTransaction();
		try {
			saved = DbHelper.channelInfosToDb(db, channel);
			// A refused new channel keeps its ID of 0 or below, so a later save tries the insert
			// again.
			if (saved && isInsert) {
				channel.setDatabaseID((int) lastInsertId(db));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return saved;
	}

	public void removeChannel(Channel.Data channel) {
		mHelper.getWritableDatabase().delete("channels", "channel_id = ?", new String[] {Integer.toString(channel.getDatabaseID())});
	}

	/**
	 * Removes the server; its channels go with it through the ON DELETE CASCADE of the channels
	 * table (foreign keys are switched on in DbHelper.onOpen).
	 */
	public void removeServer(Server.Data server) {
		mHelper.getWritableDatabase().delete("servers", "id = ?", new String[] {Integer.toString(server.getDatabaseID())});
	}

	private static long lastInsertId(SQLiteDatabase db) {
		return DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
	}
}
