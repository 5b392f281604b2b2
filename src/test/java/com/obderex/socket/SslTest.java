/*
 * Checks the client's TLS connections against a local IRC server that the class setup starts, with
 * TLS on port 16697 and plain text on 16698. Setup uses the openssl command to make a self-signed
 * certificate for localhost and a PKCS12 bundle of it, writes the server config into a temp
 * directory, and points the JVM's default trust store at that certificate. One test connects with
 * the bundle as client certificate. The other checks that a host the certificate does not name, or
 * a peer without TLS, fails the handshake and the server is never linked. Connections are
 * requested through LaunchServerConnectionEvent on the EventBus, and the harness's until, lines
 * and page watch the outcome.
 */
package com.obderex.socket;

import static org.junit.Assert.*;

import com.obderex.MiscHarness;
import com.obderex.events.LaunchServerConnectionEvent;
import com.obderex.irc.Server;
import com.obderex.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

/** SSL against a second Debian ngircd with SSL on (port 16697), started here with a fresh self-signed certificate. */
@RunWith(RobolectricTestRunner.class)
public class SslTest extends MiscHarness {

    /**
     * Temp directory shared by setup and tests; it holds the keys, certificate, bundle, config,
     * trust store and logs.
     */
    private static File dir;
    /**
     * Server process started in setup and destroyed once all tests have run.
     */
    private static Process ngircd;

    private static void run(String... cmd) throws Exception {
        // Runs in dir with all output in openssl.log, and fails setup unless the command exits
        // with 0.
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "openssl.log")).start().waitFor());
    }

    @BeforeClass
    public static void startSslServer() throws Exception {
        dir = Files.createTempDirectory("misc-ssl").toFile();
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
                "-days", "2", "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost");
        // The same key and certificate, bundled with the password misc, serve as the client
        // certificate.
        run("openssl", "pkcs12", "-export", "-inkey", "key.pem", "-in", "cert.pem", "-out", "client.p12", "-passout", "pass:misc");
        FileWriter w = new FileWriter(new File(dir, "ngircd.conf"));
        w.write("[Global]\nName = ssl.obderex.test\nListen = 127.0.0.1\nPorts = 16698\nPidFile = " + dir + "/pid\n"
                + "[Options]\nPAM = no\nIdent = no\nDNS = no\n[SSL]\nCertFile = " + dir + "/cert.pem\nKeyFile = " + dir
                + "/key.pem\nPorts = 16697\n");
        w.close();
        // The -n flag keeps the server in the foreground, so destroy on this process stops the
        // server itself.
        ngircd = new ProcessBuilder("/usr/sbin/ngircd", "-n", "-f", dir + "/ngircd.conf").redirectErrorStream(true)
                .redirectOutput(new File(dir, "log")).start();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, which must exist before the certificate entry
        // is added.
        trust.load(null, null);
        trust.setCertificateEntry("misc", CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(new File(dir, "cert.pem"))));
        File store = new File(dir, "trust.p12");
        trust.store(new FileOutputStream(store), "misc".toCharArray());
        // SSL contexts built with the defaults read these properties, so they trust the
        // self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "misc");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterClass
    public static void stopSslServer() {
        ngircd.destroy();
    }

    @Test
    public void sslConnectionWithClientCertificate() throws Exception {
        start(null);
        // The client looks the file up by name in its certificate folder, so the bundle is copied
        // there as misc.p12.
        new File(Utilities.getCertificateFolderRoot()).mkdirs();
        Files.copy(new File(dir, "client.p12").toPath(), new File(Utilities.getCertificateFolderRoot(), "misc.p12").toPath());
        Server.Data data = new Server.Data();
        data.setName("miscssl");
        data.setAddress("localhost");
        data.setPort(16697);
        data.setSecuredConnection(true);
        data.setUsingSSLCertificate(true);
        data.setSSLCertificateFile("misc.p12");
        data.setSSLCertificatePassword("misc");
        EventBus.getDefault().post(new LaunchServerConnectionEvent(data));
        // Linked means registration finished over the TLS connection.
        until("linked over SSL", () -> service.getServer(0) != null && service.getServer(0).isLinked());
        // The server page's lines must show that the certificate loaded and that the welcome reply
        // arrived.
        assertTrue(lines(), lines().contains("Certificate loaded"));
        assertTrue(lines(), lines().contains("(001)") || lines().contains("Welcome"));
    }

    private static void pipe(InputStream in, OutputStream out) {
        // Copies one direction until either stream ends or fails; as a daemon thread it does not
        // keep the JVM alive.
        Thread t = new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (IOException closed) {
                // either side closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** A certificate for another name, or a server without TLS, fails the handshake; no retry goes out in plain text. */
    @Test
    public void securedConnectionNeverFallsBackToPlainText() throws Exception {
        // the local ngircd, plain only: the relay's first line ends a TLS handshake at once
        ServerSocket plain = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // For each client, the relay writes a plain-text NOTICE first, then joins the client
        // socket to a new connection to the plain server on 16667 with two pipes. A client that
        // fell back to plain text would therefore register.
        Thread relay = new Thread(() -> {
            try {
                while (true) {
                    Socket app = plain.accept(), irc = new Socket("127.0.0.1", 16667);
                    app.getOutputStream().write(":relay.test NOTICE * :plain text only\r\n".getBytes());
                    pipe(app.getInputStream(), irc.getOutputStream());
                    pipe(irc.getInputStream(), app.getOutputStream());
                }
            } catch (IOException closed) {
                // test over
            }
        });
        relay.setDaemon(true);
        relay.start();
        start(null);
        // The first target reaches the TLS port by an address the certificate does not name; the
        // second reaches the relay by a name it does name, but with no TLS behind it.
        String[][] targets = {{"127.0.0.1", "16697"}, {"localhost", String.valueOf(plain.getLocalPort())}};
        for (int i = 0; i < targets.length; i++) {
            Server.Data data = new Server.Data();
            data.setName("miscssl" + i);
            data.setAddress(targets[i][0]);
            data.setPort(Integer.parseInt(targets[i][1]));
            data.setSecuredConnection(true);
            EventBus.getDefault().post(new LaunchServerConnectionEvent(data));
            final int count = i + 1;
            // Waits until the new server exists and its page is shown, so lines() below reads that
            // page.
            until("server page", () -> service.getServerCount() == count && page().getController() == service.getServer(count - 1));
            until("handshake refused", () -> lines().contains("SSL handshake failed"));
            // The wait is taken before checking, so a retry over plain text would have had time to
            // link.
            Thread.sleep(2000); // a plain-text retry would be linked by now
            assertFalse(targets[i][0], service.getServer(i).isLinked());
        }
        plain.close();
    }
}
