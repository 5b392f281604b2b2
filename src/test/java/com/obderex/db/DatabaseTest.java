/*
 * Round-trips saved servers and their channels through Database, reading every result back from
 * the static Database.sServers list that loadConfiguration refills. A new database comes seeded
 * with default servers, so counts are checked relative to that seeded number. One test then
 * inserts a server, updates it, and adds and removes a channel and the server, reloading after
 * each change and comparing the reloaded fields.
 */
package com.obderex.db;

import static org.junit.Assert.*;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Linear scan by exact name over whatever the last loadConfiguration put in the static list;
     * returns null when no entry matches, which the removal check relies on.
     */
    private static Server.Data find(String name) {
        for (Server.Data data : Database.sServers) {
            if (data.getName().equals(name)) {
                return data;
            }
        }
        return null;
    }

    @Test
    public void newDatabaseIsSeededAndServersAndChannelsRoundTrip() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.loadConfiguration();
        assertNotNull(find("freenode (EN)"));
        // The seeded count is recorded rather than fixed, so later checks only assume that this
        // test's server adds exactly one entry.
        int seeded = Database.sServers.size();

        Server.Data server = new Server.Data();
        server.setName("Local");
        server.setAddress("127.0.0.1");
        server.setPort(16667);
        server.setNick("dbnick");
        server.setCharset(Charset.forName("ISO-8859-1"));
        server.setChannelCorrectionChar('#');
        server.setCustomCommands(new ArrayList<String>(Arrays.asList("/join #a", "/msg x hi")));
        server.setNotifyList(new ArrayList<String>(Arrays.asList("word")));
        db.insertOrUpdateServer(server);
        // The insert writes the new row id back into the Data object, and the channels below need
        // that id as their server id.
        assertTrue(server.getDatabaseID() > 0);

        Channel.Data channel = new Channel.Data(new ProtectedName("#Chan"));
        channel.setDatabaseServerID(server.getDatabaseID());
        channel.setKey("secret");
        channel.setFiSHKey("fishkey");
        assertTrue(db.insertOrUpdateChannel(channel));
        Channel.Data twin = new Channel.Data(new ProtectedName("#Chan"));
        twin.setDatabaseServerID(server.getDatabaseID());
        // A second channel with the same name under the same server makes insertOrUpdateChannel
        // return false instead of adding a row.
        assertFalse("a second channel of the same name is refused", db.insertOrUpdateChannel(twin));

        server.setPort(16668);
        // Now that the id is set, the same call updates the row rather than inserting, which the
        // seeded + 1 count below confirms.
        db.insertOrUpdateServer(server);
        db.loadConfiguration();
        Server.Data read = find("Local");
        assertEquals(seeded + 1, Database.sServers.size());
        assertEquals("127.0.0.1", read.getAddress());
        assertEquals(16668, read.getPort());
        assertEquals("dbnick", read.getNick());
        assertEquals("ISO-8859-1", read.getCharset().name());
        assertEquals('#', read.getChannelCorrectionChar());
        assertEquals(Arrays.asList("/join #a", "/msg x hi"), read.getCustomCommands());
        assertEquals(Arrays.asList("word"), read.getNotifyListAsText());
        assertEquals(1, read.getChannels().size());
        Channel.Data readChannel = read.getChannels().get(0);
        assertEquals("#Chan", readChannel.getName().getName(true));
        assertEquals("secret", readChannel.getKey());
        assertEquals("fishkey", readChannel.getFiSHKey());

        db.removeChannel(readChannel);
        db.loadConfiguration();
        assertTrue(find("Local").getChannels().isEmpty());

        // Once the first channel is gone its twin is accepted, so the server is removed while a
        // channel row still points at it.
        assertTrue(db.insertOrUpdateChannel(twin));
        db.removeServer(read);
        db.loadConfiguration();
        assertNull(find("Local"));
        assertEquals(seeded, Database.sServers.size());
    }
}
