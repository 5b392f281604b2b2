package com.obderex.utils;

import static org.junit.Assert.*;

import com.obderex.MiscHarness;
import com.obderex.irc.ProtectedName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IgnoreTest extends MiscHarness {

    @Test
    public void ignoredUserIsDroppedListedAndRemoved() throws Exception {
        String other = "mi" + (System.nanoTime() / 1000 % 100000);
        Peer peer = new Peer(other);
        query(other);
        type("/ignore -pni " + other);
        until("ignore added", () -> lines().contains(other + " is now ignored"));
        peer.send("PRIVMSG " + nick + " :misc hidden message");
        peer.send("PRIVMSG " + nick + " :\u0001ACTION misc hidden action\u0001");
        peer.send("NOTICE " + nick + " :misc hidden notice");
        peer.send("INVITE " + nick + " #mischidden");
        peer.send("PRIVMSG " + nick + " :\u0001VERSION\u0001");
        until("the CTCP, which no handler checks", () -> lines().contains("[" + other + " VERSION]"));
        assertFalse(lines(), lines().contains("hidden"));
        type("/ignore -l");
        until("list", () -> lines().contains(other + ": "));
        type("/ignore -r " + other);
        until("ignore removed", () -> lines().contains(other + " is no longer ignored"));
        peer.send("NOTICE " + nick + " :misc shown notice");
        until("notice shown", () -> lines().contains("misc shown notice"));
        peer.close();
    }

    @Test
    public void flagsAndMasksDecideWhatIsIgnored() {
        IgnoreService ignores = new IgnoreService();
        assertFalse(ignores.isIgnored(new ProtectedName("anyone"), 1));
        ignores.setUserIgnored(new ProtectedName("Misc*"), true, 1 | 4);
        assertTrue(ignores.isIgnored(new ProtectedName("miscbob"), 1));
        assertTrue(ignores.isIgnored(new ProtectedName("MISCBOB"), 4));
        assertFalse(ignores.isIgnored(new ProtectedName("miscbob"), 2));
        assertFalse(ignores.isIgnored(new ProtectedName("bobmisc"), 1));
        assertEquals(2, ignores.setUserIgnored(new ProtectedName("miscbob"), true, 8).status);
        assertTrue(ignores.isIgnored(new ProtectedName("miscann"), 8));
        assertEquals(2, ignores.setUserIgnored(new ProtectedName("Misc*"), false, 1).status);
        assertFalse(ignores.isIgnored(new ProtectedName("miscbob"), 1));
        assertEquals(3, ignores.setUserIgnored(new ProtectedName("Misc*"), false, 15).status);
        assertFalse(ignores.getUserIgnoredList(15).iterator().hasNext());
        assertNull(ignores.setUserIgnored(new ProtectedName("nobody"), false, 15));
        ignores.setUserIgnored(new ProtectedName("m[i]sc|x"), true, 1); // a nick's brackets and pipe are no regex
        assertTrue(ignores.isIgnored(new ProtectedName("M[I]SC|X"), 1));
        assertFalse(ignores.isIgnored(new ProtectedName("mi"), 1));
    }
}
