package com.obderex.fish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.obderex.MiscHarness;
import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.dh1080.KeyExchange;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.Service;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FiSH (Blowfish ECB/CBC) and DH1080 (issue 7), checked against an implementation written here. */
@RunWith(RobolectricTestRunner.class)
public class FishTest extends MiscHarness {
    /**
     * One charset for both the reference and the code under test, so the padded byte counts agree.
     */
    static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The character order the reference FiSH encoder maps each 6-bit value to.
     */
    static final String FB = "./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * The character order the reference DH1080 encoder and decoder use.
     */
    static final String DB = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Modulus of the reference DH1080 arithmetic. Public keys are 2 to a private exponent, and
     * shared secrets are a peer's public key to a private exponent, both mod P.
     */
    static final BigInteger P = new BigInteger("FBE1022E23D213E8ACFA9AE8B9DFADA3EA6B7AC7A7B7E95AB5EB2DF858921FEADE95E6AC7BE7DE6ADBAB8A783E7AF7A7FA6A2B7BEB1E72EAE2B72F9FA2BFB2A2EFBEFAC868BADB3E828FA8BADFADA3E4CC1BE7E8AFE85E9698A783EB68FA07A77AB6AD7BEB618ACF9CA2897EB28A6189EFA07AB99A8A7FA9AE299EFA7BA66DEAFEFBEFBF0B7D8B", 16);

    // ---- reference FiSH written from the format: zero padding, ECB words right half first, 6 chars each, low bits first
    static byte[] bf(String key, int mode, String chain, byte[] iv, byte[] data) throws Exception {
        // With NoPadding the caller must pass whole 8-byte blocks, or doFinal throws.
        Cipher c = Cipher.getInstance("Blowfish/" + chain + "/NoPadding");
        SecretKeySpec k = new SecretKeySpec(key.getBytes("ISO-8859-1"), "Blowfish");
        // ECB takes no IV and CBC needs one. A null iv selects the first form.
        if (iv == null) c.init(mode, k); else c.init(mode, k, new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    static String refEcb(String key, String text) throws Exception {
        byte[] b = text.getBytes(UTF8);
        // Zero-pads up to a multiple of 8. The 26 UTF-8 bytes of the test text become 32, and
        // "12345678" stays 8 with no extra block.
        byte[] e = bf(key, Cipher.ENCRYPT_MODE, "ECB", null, Arrays.copyOf(b, (b.length + 7) / 8 * 8));
        StringBuilder sb = new StringBuilder("+OK ");
        for (int i = 0; i < e.length; i += 8) {
            // Each 8-byte block is written right 4-byte half first, then left half.
            for (int half = 4; half >= 0; half -= 4) {
                long w = new BigInteger(1, Arrays.copyOfRange(e, i + half, i + half + 4)).longValue();
                // Six characters of 6 bits hold the 32-bit word, lowest bits first. An 8-byte
                // block gives 12 characters, so "12345678" encrypts to "+OK " plus 12, which is
                // 16.
                for (int j = 0; j < 6; j++, w >>= 6) sb.append(FB.charAt((int) (w & 63)));
            }
        }
        return sb.toString();
    }

    static String strip(byte[] c) {
        int n = c.length;
        while (n > 0 && c[n - 1] == 0) n--;
        return new String(c, 0, n, UTF8);
    }

    // ---- reference DH1080 (FiSH htob64 / b64toh)
    static String dhEnc(byte[] b) {
        StringBuilder sb = new StringBuilder();
        int t = 0, j = 0;
        for (int i = 0; i < b.length * 8; i++) {
            // Bits are taken most significant first from each byte, and one character is emitted
            // per 6 bits.
            t = (t << 1) | ((b[i >> 3] >> (7 - (i & 7))) & 1);
            if (++j % 6 == 0) { sb.append(DB.charAt(t)); t = 0; }
        }
        // A 32-byte SHA-256 digest is 256 bits: 42 full characters, then the 4 leftover bits
        // shifted up into a 43rd.
        if (j % 6 != 5) sb.append(DB.charAt((t << (6 - j % 6)) & 63));
        return sb.toString();
    }

    static BigInteger dhDec(String s) {
        BigInteger v = BigInteger.ZERO;
        int l = s.length();
        for (int i = 0; i < l; i++) v = v.shiftLeft(6).or(BigInteger.valueOf(DB.indexOf(s.charAt(i))));
        // Shifts off the filler bits the encoder added. For example, 43 characters are 258 bits,
        // and 258 % 8 = 2 bits are dropped.
        return v.shiftRight(l * 6 % 8);
    }

    static byte[] mag(BigInteger b) {
        byte[] a = b.toByteArray();
        // toByteArray adds a leading zero byte when the top bit is set. It is removed so the bytes
        // are the unsigned magnitude the encoder expects.
        return a[0] == 0 ? Arrays.copyOfRange(a, 1, a.length) : a;
    }

    static String dhShared(BigInteger priv, String otherPub) throws Exception {
        // The shared secret is the other side's public key to the power priv mod P, hashed with
        // SHA-256 and encoded as above.
        return dhEnc(MessageDigest.getInstance("SHA-256").digest(mag(dhDec(otherPub).modPow(priv, P))));
    }

    @Test
    public void blowfishEcbAndCbcMatchTheFiSHFormat() throws Exception {
        Blowfish fish = new Blowfish(UTF8);
        String text = "Hello FiSH, déjà vu? 123";
        // ECB: same text as the reference, both ways; a multiple-of-8 text gets no extra block
        String ecb = fish.encrypt(new Key("secretkey1"), text);
        assertEquals(refEcb("secretkey1", text), ecb);
        // The "ecb:" prefix picks the mode and is not part of the key. A key without a prefix also
        // encrypts ECB, as the checks around it show.
        assertEquals(refEcb("k3yk3y", "12345678"), fish.encrypt(new Key("ecb:k3yk3y"), "12345678"));
        assertEquals(16, fish.encrypt(new Key("k3yk3y"), "12345678").length());
        assertEquals(text, fish.decrypt(new Key("secretkey1"), ecb.substring(4)));
        // CBC: "+OK *" + standard base64 of random IV + blocks
        String cbc = fish.encrypt(new Key("cbc:secretkey1"), text);
        assertTrue(cbc, cbc.startsWith("+OK *"));
        // A new random IV per message makes two encryptions of the same text differ.
        assertNotEquals(cbc, fish.encrypt(new Key("cbc:secretkey1"), text));
        // Skips "+OK *". The first 8 decoded bytes are the IV and the rest are the blocks.
        byte[] all = java.util.Base64.getDecoder().decode(cbc.substring(5));
        assertEquals(text, strip(bf("secretkey1", Cipher.DECRYPT_MODE, "CBC", Arrays.copyOf(all, 8), Arrays.copyOfRange(all, 8, all.length))));
        byte[] iv = "ivivivi!".getBytes(UTF8);
        byte[] enc = bf("secretkey1", Cipher.ENCRYPT_MODE, "CBC", iv, Arrays.copyOf("peer text".getBytes(UTF8), 16));
        String theirs = java.util.Base64.getEncoder().encodeToString(concat(iv, enc));
        assertEquals("peer text", fish.decrypt(new Key("cbc:secretkey1"), "*" + theirs));
        // Decryption accepts the CBC text with or without its leading "*".
        assertEquals("peer text", fish.decrypt(new Key("cbc:secretkey1"), theirs));
        // wrong key / broken text: never the clear text, malformed gives ""
        assertNotEquals(text, fish.decrypt(new Key("otherkey1"), ecb.substring(4)));
        assertEquals("", fish.decrypt(new Key("secretkey1"), "abc"));
        assertEquals("", fish.decrypt(new Key("cbc:secretkey1"), "*!!!"));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void dh1080BothSidesReachTheSameKey() throws Exception {
        // project against project, as DH1080Handler / exchangeFiSHKeys use it
        KeyExchange alice = new KeyExchange(), bob = new KeyExchange();
        String init = com.obderex.dh1080.Utils.pack(alice.getPublicKey(), 0);
        String finish = com.obderex.dh1080.Utils.pack(bob.getPublicKey(), 1);
        assertTrue(init.startsWith("DH1080_INIT ") && finish.startsWith("DH1080_FINISH "));
        // 12 is the length of "DH1080_INIT ". Only the encoded key is handed on.
        bob.decodePublicKey(init.substring(12));
        alice.decodePublicKey(finish.substring(14));
        // 43 characters: the encoded 32-byte SHA-256 digest, as in dhEnc.
        assertEquals(43, alice.getExchangeKey().length());
        assertEquals(alice.getExchangeKey(), bob.getExchangeKey());
        // project against the reference
        BigInteger x = new BigInteger(1080, new java.util.Random(7)).mod(P).clearBit(0); // even: 2 is no square mod p
        KeyExchange carol = new KeyExchange();
        carol.decodePublicKey(dhEnc(mag(BigInteger.valueOf(2).modPow(x, P))));
        // Carol's packed public key, with the 14-character "DH1080_FINISH " stripped, is raised to
        // x here. The result must equal the key Carol derived from 2^x.
        assertEquals(dhShared(x, com.obderex.dh1080.Utils.pack(carol.getPublicKey(), 1).substring(14)), carol.getExchangeKey());
        // keys outside the order-q subgroup (odd exponent, 1) are refused: no shared key
        KeyExchange dave = new KeyExchange();
        dave.decodePublicKey(dhEnc(mag(BigInteger.valueOf(2).modPow(x.setBit(0), P))));
        assertNull(dave.getExchangeKey());
        dave.decodePublicKey(dhEnc(new byte[] {1}));
        assertNull(dave.getExchangeKey());
    }

    // ---- through the program: Service + ObdeRex on the local ngircd, a plain-socket peer
    Peer peer;

    /**
     * The reading thread dies on the NAMES reply after a JOIN (blank namesReplyPattern, Server.java:186);
     * the crash handler ObdeRex() installs would end the JVM, so it is replaced before the app is set up.
     */
    static <T> T quietCrashes(T activityController) {
        // Only prints the thread and exception. A failure then shows up as a timed-out wait rather
        // than an ended run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("uncaught in " + t.getName() + ": " + e));
        return activityController;
    }

    /** A page menu item as the action bar hands it on. */
    static com.actionbarsherlock.view.MenuItem item(int id) {
        // Every method except getItemId answers null. A handler that calls a method with a
        // primitive return on this item would get a NullPointerException.
        return (com.actionbarsherlock.view.MenuItem) java.lang.reflect.Proxy.newProxyInstance(FishTest.class.getClassLoader(),
                new Class[] {com.actionbarsherlock.view.MenuItem.class}, (proxy, m, args) -> m.getName().equals("getItemId") ? id : null);
    }

    /** Waits for a line the peer got matching the regex; returns its group 1. */
    String peerGot(String regex) throws Exception {
        Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
        // Searches all text the peer has seen, so an earlier matching line also counts. Group 1 of
        // the first match is returned.
        until("peer line " + regex, () -> p.matcher(peer.seen).find());
        Matcher m = p.matcher(peer.seen);
        m.find();
        return m.group(1);
    }

    @Test
    public void keysOnPagesEncryptBothWaysDh1080AgreesAndFavouriteKeysPersist() throws Exception {
        // A time-based suffix, so nicks and the channel are unlikely to clash with those of an
        // earlier run the server may still hold.
        String id = Long.toString(1000 + System.nanoTime() % 9000), me = "fishT" + id, chan = "#fisht" + id, other = "fishP" + id;
        ProtectedName chanName = new ProtectedName(chan), otherName = new ProtectedName(other);
        Application app = RuntimeEnvironment.getApplication();
        // A join delay of 0 keeps the hand-typed /join below from waiting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_pseudo_pseudo", me)
                .putInt("wait_before_join", 0).commit();
        // the peer, registered and in the channel
        peer = new Peer(other);
        peer.send("JOIN " + chan);
        // 366 ends the NAMES reply, so the peer is in the channel before the program connects.
        peerGot("( 366 )");
        // a saved autoconnect server whose favourite channel has a saved FiSH key
        com.obderex.db.Database db = new com.obderex.db.Database(app);
        Server.Data data = new Server.Data();
        data.setName("fish" + id);
        data.setAddress("127.0.0.1");
        data.setPort(16667);
        data.setNick(me);
        data.setAutoConnect(true);
        db.insertOrUpdateServer(data);
        com.obderex.irc.Channel.Data fav = new com.obderex.irc.Channel.Data(chanName);
        fav.setDatabaseServerID(data.getDatabaseID());
        fav.setFiSHKey("savedkey1");
        fav.setAutoJoin(false); // joined by hand: the reading thread dies on the NAMES reply after it
        assertTrue(db.insertOrUpdateChannel(fav));
        try {
            Service service = Robolectric.setupService(Service.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), service.onBind(null));
            activity = quietCrashes(Robolectric.buildActivity(ObdeRex.class)).setup().get();
            until("connected", () -> page() != null && page().getServer().isLinked());
            Server server = page().getServer();
            // the query page's send-key item starts DH1080; the peer's FINISH gives both the same key
            BigInteger x = new BigInteger(1080, new java.util.Random()).mod(P).clearBit(0);
            // a +OK message while no key is set opens the sender's page with the code's error
            peer.send("PRIVMSG " + me + " :+OK abcdefabcdef");
            until("sender's page", () -> server.getChannel(otherName, false) != null);
            server.switchTo(server.getChannel(otherName, false));
            until("query page", () -> page().getController().getName().equals(other));
            assertTrue(lines(), lines().contains(app.getString(R.string.msg_no_key)));
            page().onOptionsItemSelected(item(R.id.action_send_key));
            // Group 1 is the program's encoded public key, which the peer combines with x below.
            String init = peerGot("NOTICE " + other + " :DH1080_INIT (\\S+)");
            peer.send("NOTICE " + me + " :DH1080_FINISH " + dhEnc(mag(BigInteger.valueOf(2).modPow(x, P))));
            until("key stored", () -> server.getKey(otherName) != null);
            assertEquals(dhShared(x, init), server.getKey(otherName).getKey());
            // the peer's DH1080_INIT is answered with DH1080_FINISH, same key on both sides
            peer.send("NOTICE " + me + " :DH1080_INIT " + dhEnc(mag(BigInteger.valueOf(2).modPow(x, P))));
            String key = dhShared(x, peerGot("NOTICE " + other + " :DH1080_FINISH (\\S+)"));
            until("new key stored", () -> server.getKey(otherName).getKey().equals(key));
            // an incoming +OK notice is shown decrypted
            peer.send("NOTICE " + me + " :" + refEcb(key, "hello from the peer"));
            until("decrypted on the page", () -> lines().contains("-" + other + "- hello from the peer"));

            type("/join " + chan);
            until("joined", () -> page().getController().getName().equalsIgnoreCase(chan));
            // the saved key is set again at join; typed text goes out as FiSH ECB
            assertEquals("savedkey1", server.getKey(chanName).getKey());
            type("typed secret");
            // ECB with zero padding is deterministic, so the program's text after "+OK " must
            // match the reference exactly.
            assertEquals(refEcb("savedkey1", "typed secret").substring(4), peerGot("PRIVMSG " + chan + " :\\+OK (.*)$"));

            // the page menu's delete-key item, then its set-key item and dialog (request 2): key noted hidden
            page().onOptionsItemSelected(item(R.id.delete_fish_key));
            assertNull(server.getKey(chanName));
            page().onOptionsItemSelected(item(R.id.set_fish_key));
            idle();
            View dialog = page().getFragmentManager().findFragmentByTag("obderex:dialog:fish:addkey").getView();
            ((EditText) dialog.findViewById(R.id.input_text_input)).setText("secretkey1");
            dialog.findViewById(R.id.input_text_button).performClick();
            // The page notes the new key masked, and the key's text must appear nowhere on it.
            until("key noted", () -> lines().trim().endsWith(chan + " set to *****"));
            assertFalse(lines().contains("secretkey1"));
            type("/notice " + chan + " noticed secret");
            assertEquals(refEcb("secretkey1", "noticed secret").substring(4), peerGot("NOTICE " + chan + " :\\+OK (.*)$"));

            // disconnecting saves the favourite channel's key
            page().onOptionsItemSelected(item(R.id.disconnect));
            // Refreshes the static server list from the database before it is searched.
            db.loadConfiguration();
            String saved = null;
            for (Server.Data d : com.obderex.db.Database.sServers)
                for (com.obderex.irc.Channel.Data c : d.getChannels())
                    if (c.getName().equals(chanName)) saved = c.getFiSHKey();
            assertEquals("secretkey1", saved);
        } finally {
            db.removeServer(data); // saved servers are static: no later test may autoconnect to it
            db.loadConfiguration();
            peer.close();
        }
    }
}
