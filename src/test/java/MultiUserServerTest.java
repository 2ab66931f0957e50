/*
 * Starts the server once on a free port in a daemon thread, then each test talks to it as a raw
 * socket client: messages from the server end at the character 1, and packets to it are framed as
 * "@", a two-character length, then header and payload. The tests also inspect server state
 * directly through MultiUserServer.users, SocketManager.count and the shared database connection.
 * Database rows they insert are removed in finally blocks so that later tests see the same tables.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Klasse MultiUserServerTest
 * Startet den Server an einem freien Port und spricht mit ihm wie ein Client
 */

public class MultiUserServerTest {

    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> MultiUserServer.main(new String[]{String.valueOf(port)}));
        server.setDaemon(true);
        server.start();
        // Polls up to 100 times at 100 ms, about 10 seconds, and returns on the first connection
        // the server accepts.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("Server startet nicht");
    }

    static Socket connect() throws IOException {
        Socket s = new Socket("localhost", port);
        // The 5-second read timeout makes receive fail with an exception instead of hanging when
        // the server never answers.
        s.setSoTimeout(5000);
        return s;
    }

    /** Liest eine Nachricht bis zum Zeichen 1; null, wenn der Server die Verbindung vorher schliesst. */
    static String receive(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder message = new StringBuilder();
        // Reads byte by byte until the value 1; a read of -1 means the stream ended first, so null
        // is returned.
        for (int c = in.read(); c != 1; c = in.read()) {
            if (c == -1) return null;
            message.append((char) c);
        }
        return message.toString();
    }

    /** Zwei Zeichen im Format des Encoders. */
    static String b64(int n) {
        // Base 64 with digits offset by 64: b64(8) gives '@' (64+0) and 'H' (64+8), so "@H";
        // values 0 to 4095 fit in two characters.
        return "" + (char) (64 + n / 64) + (char) (64 + n % 64);
    }

    static void send(Socket s, String headerAndPayload) throws IOException {
        // For the login packet "@D@Htestuser@Fgeheim", the length is 20, so the frame starts with
        // "@@T".
        String packet = "@" + b64(headerAndPayload.length()) + headerAndPayload;
        s.getOutputStream().write(packet.getBytes(StandardCharsets.ISO_8859_1));
    }

    static void sql(String query, String... values) throws SQLException {
        try (PreparedStatement st = MultiUserServer.database.con.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) st.setString(i + 1, values[i]);
            st.execute();
        }
    }

    static int activeSlots() {
        int active = 0;
        for (Habbo h : MultiUserServer.users) if (h != null && !h.inactive) active++;
        return active;
    }

    static boolean loggedIn(String name) {
        for (Habbo h : MultiUserServer.users) if (h != null && name.equals(h.username)) return true;
        return false;
    }

    static void awaitActiveSlots(int most) throws InterruptedException {
        // Waits at most 100 × 50 ms without failing itself; the caller asserts the final count.
        for (int i = 0; i < 100 && activeSlots() > most; i++) Thread.sleep(50);
    }

    @Test
    public void newConnectionIsGreeted() throws IOException {
        try (Socket s = connect()) {
            assertEquals("@@", receive(s));
        }
    }

    @Test
    public void loginChecksNameAndPassword() throws Exception {
        sql("INSERT INTO users (name, password) VALUES (?, ?)", "testuser", "Geheim");
        try (Socket s = connect()) {
            assertEquals("@@", receive(s));
            // The password differs from the stored one only in case, and the test expects this to
            // be rejected with an "@a" reply and no username recorded.
            send(s, "@D" + b64(8) + "testuser" + b64(6) + "geheim");
            assertTrue(receive(s).startsWith("@a"));
            assertFalse(loggedIn("testuser"));

            send(s, "@D" + b64(8) + "testuser" + b64(6) + "Geheim");
            assertEquals("@C", receive(s));
            assertTrue(loggedIn("testuser"));
        } finally {
            sql("DELETE FROM users WHERE name = ?", "testuser");
        }
    }

    @Test
    public void bannedIpIsRefusedWithReason() throws Exception {
        sql("INSERT INTO ipbans (banIP, banReason) VALUES (?, ?)", "127.0.0.1", "Testbann");
        try (Socket s = connect()) {
            // A banned address gets "@c" plus the stored reason and then end of stream.
            assertEquals("@cTestbann", receive(s));
            assertEquals(-1, s.getInputStream().read());
        } finally {
            sql("DELETE FROM ipbans WHERE banIP = ?", "127.0.0.1");
        }
    }

    /** Sendet das Paket und erwartet, dass der Server die Verbindung schliesst und den Slot freigibt. */
    static void assertEndsConnectionAndFreesSlot(String packet) throws Exception {
        int slots;
        try (Socket s = connect()) {
            assertEquals("@@", receive(s));
            // Counted after the greeting, so this connection's slot is included and closing it
            // should lower the count by exactly one.
            slots = activeSlots();
            s.getOutputStream().write(packet.getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(-1, s.getInputStream().read());
        }
        awaitActiveSlots(slots - 1);
        assertEquals(slots - 1, activeSlots());
    }

    @Test
    public void packet23EndsConnectionAndFreesSlot() throws Exception {
        // "23" is sent without the "@" frame; afterwards a new connection must still be greeted
        // and leave SocketManager.count as read.
        assertEndsConnectionAndFreesSlot("23");
        int count = SocketManager.count;
        try (Socket s = connect()) {
            assertEquals("@@", receive(s));
            assertEquals(count, SocketManager.count);
        }
    }

    @Test
    public void packetLongerThan1024EndsConnection() throws Exception {
        // The length characters "Q@" decode to 17 × 64 + 0 = 1088, above 1024.
        assertEndsConnectionAndFreesSlot("@Q@@D");
    }

    @Test
    public void shortPacketEndsConnectionAndFreesSlot() throws Exception {
        // Three bytes: the marker and a length "@@" of 0, with no header following.
        assertEndsConnectionAndFreesSlot("@@@");
    }

    @Test(expected = IllegalStateException.class)
    public void unreachableDatabaseStopsStart() {
        new MySQL("localhost:3306", "root", "falsch", "habbo");
    }

    @Test
    public void hundredthConnectionIsRefused() throws Exception {
        List<Socket> open = new ArrayList<>();
        try {
            String answer;
            do {
                Socket s = connect();
                open.add(s);
                answer = receive(s);
            } while ("@@".equals(answer) && open.size() <= 99);
            assertEquals("BKZu viele verbindungen!", answer);
            assertEquals(99, activeSlots());
        } finally {
            for (Socket s : open) s.close();
            // With 100 sockets opened, this waits until no slot is active.
            awaitActiveSlots(99 - open.size() + 1);
        }
    }

    @Test
    public void encoderDecodesTwoCharacters() {
        // 'A' (65) gives 1 and 'B' (66) gives 2, so 1 × 64 + 2 = 66; a three-character input is
        // expected to yield 0.
        assertEquals(66, MultiUserServer.encoding.b64_encode("AB"));
        assertEquals(0, MultiUserServer.encoding.b64_encode("ABC"));
    }
}
