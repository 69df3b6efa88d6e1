/*
 * Runs the push client under Robolectric against the local server, counting the frames the push
 * side received to check binding, pinging, delivery, retries and unbinding. setUp resets the
 * server's shared settings and its received log, and tearDown stops the config loader, disconnects
 * the agent and clears four singletons so that each test builds fresh ones. The last test drives
 * the connection directly, with a loopback ServerSocket as its peer.
 */
package com.qihoo.pushsdk;

import static com.prilalix.a37_inapp.TestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.prilalix.a37_inapp.TestEnv;
import com.qihoo.pushsdk.callback.ConnectionHandler;
import com.qihoo.pushsdk.dispatch.ConfigDispatcher;
import com.qihoo.pushsdk.dispatch.NetState;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.message.PushMessageItem;
import com.qihoo.pushsdk.net.NetConnection;
import com.qihoo.pushsdk.stack.PushMessageCodec;
import com.qihoo.pushsdk.stack.PushStackAgent;
import com.qihoo.pushsdk.term.PushTerm;
import com.qihoo.pushsdk.term.TermRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import localserver.LocalServer;

/** The push client against the local dispatch and push servers. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.setUp();
        app = RuntimeEnvironment.getApplication();
        // The heartbeat value is reset in case an earlier test changed it; dispatch succeeds,
        // pings are answered and the received log starts empty.
        server.pushHeartbeat = 5300;
        server.dispatchFails = false;
        server.push.answerPings = true;
        server.push.received.clear();
    }

    /** Stops this test's agent for good: its config loads are refused, its connection closed. */
    @After
    public void tearDown() {
        // The singletons are reached by reflection because the test holds no reference to them;
        // shutdownNow also interrupts a config load that is still running.
        ConfigDispatcher dispatcher = ReflectionHelpers.getStaticField(ConfigDispatcher.class, "instance");
        if (dispatcher != null) {
            ReflectionHelpers.<ExecutorService>getField(dispatcher, "loader").shutdownNow();
        }
        PushStackAgent agent = ReflectionHelpers.getStaticField(PushStackAgent.class, "instance");
        if (agent != null) {
            ReflectionHelpers.callInstanceMethod(agent, "disconnect");
        }
        for (Class<?> single : new Class<?>[] {PushStackAgent.class, NetConnection.class, ConfigDispatcher.class, TermRegistry.class}) {
            ReflectionHelpers.setStaticField(single, "instance", null);
        }
    }

    /**
     * Counts received frames of the given type; a null appId matches any app, otherwise the
     * frame's appid value must equal it.
     */
    private long frames(byte type, String appId) {
        return server.push.received.stream().filter(m -> m.getType() == type && (appId == null || appId.equals(m.getValue("appid")))).count();
    }

    @Test
    public void serviceBindsPingsReceivesAndUnbinds() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        Robolectric.buildService(PushService.class).create();
        TermRegistry registry = TermRegistry.getInstance(app);
        // Creating the service alone must register and bind the host package; the test then
        // expects a frame whose regid is the ANDROID_ID set above.
        waitFor(() -> registry.getTerm(app.getPackageName()).getRegisterState() == PushTerm.STATE_BOUND);
        assertEquals(1, frames(PushMessage.BIND, app.getPackageName()));
        assertTrue(server.push.received.stream().anyMatch(m -> "device-7".equals(m.getValue("regid"))));
        waitFor(() -> frames(PushMessage.PING, null) >= 2);

        // push returns the ack id, and the client must acknowledge that id before the broadcasts
        // are checked.
        String ack = server.push.push("hello", "world");
        waitFor(() -> server.push.acks.contains(ack));
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.qihoo.psdk.app.msg".equals(i.getAction())).collect(Collectors.toList());
        // One delivery yields two broadcasts with this action: the first carries the payload, and
        // the second is addressed to the app's package.
        assertEquals(2, sent.size());
        assertEquals("hello", sent.get(0).getStringExtra("payload"));
        assertEquals(app.getPackageName(), sent.get(1).getPackage());

        registry.unregister(app.getPackageName());
        // Unregistering must send exactly one UNBIND and remove the term from the registry.
        waitFor(() -> frames(PushMessage.UNBIND, app.getPackageName()) == 1 && registry.getTerm(app.getPackageName()) == null);
    }

    @Test
    public void recoversFromFailedLoadsLostPongsAndDrops() throws Exception {
        // While dispatch fails, at least two more dispatch requests show that the config load is
        // retried; once dispatch succeeds again, the term binds.
        server.dispatchFails = true;
        int before = server.dispatchRequests.get();
        PushStackAgent agent = PushStackAgent.getInstance(app, new NetState(1000, 300, 1000, 1000, 100));
        TermRegistry.getInstance(app).register(new PushTerm("app.a", "reg.a"));
        waitFor(() -> server.dispatchRequests.get() >= before + 2);
        server.dispatchFails = false;
        waitFor(() -> frames(PushMessage.BIND, "app.a") == 1);

        // Unanswered pings must make the client reconnect and bind again, which raises the BIND
        // count to 2; dropping the connections raises it to 3.
        server.push.answerPings = false;
        waitFor(() -> frames(PushMessage.BIND, "app.a") == 2);
        server.push.answerPings = true;

        server.push.dropConnections();
        waitFor(() -> frames(PushMessage.BIND, "app.a") == 3);
        waitFor(agent::isConnected);
    }

    @Test
    public void noNetworkNoRetry() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the agent must make no dispatch request within 400 ms.
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = server.dispatchRequests.get();
        PushStackAgent.getInstance(app, new NetState(1000, 300, 1000, 1000, 50));
        TermRegistry.getInstance(app).register(new PushTerm("app.b", "reg.b"));
        Thread.sleep(400);
        assertEquals(before, server.dispatchRequests.get());
        // getInstance with a null NetState returns the agent built above, whose serverConfig must
        // still be null.
        assertNull(ReflectionHelpers.getField(PushStackAgent.getInstance(app, null), "serverConfig"));
    }

    /** What the connection reports, and the channel of its last connect. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so that the test thread sees the channel that the handler callback sets, even when
     * that callback runs on another thread.
     */
    private volatile SocketChannel channel;

    private PushMessage big() {
        // 32 << 20 is 33554432 bytes of 'x'; the frame must still arrive whole and be reported as
        // sent only once.
        byte[] payload = new byte[32 << 20];
        Arrays.fill(payload, (byte) 'x');
        PushMessage message = new PushMessage(PushMessage.PUSH).put("ack", "big");
        message.getItems().add(new PushMessageItem(payload));
        return message;
    }

    @Test
    public void connectionWritesLargeFramesOnceRestartsAndReportsResets() throws Exception {
        NetConnection connection = NetConnection.getInstance(new ConnectionHandler() {
            public void notifyConnected(SocketChannel connected) {
                channel = connected;
                events.add("connected");
            }

            public void notifyClosed() {
                events.add("closed");
            }

            public void notifyMessages(List messages) {
            }

            public void notifySent(PushMessage message, boolean success) {
                events.add("sent " + message.getValue("ack"));
            }
        }, new PushMessageCodec());
        // Port 0 picks a free loopback port, with a backlog of 5; the try block closes the peer at
        // the end.
        try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            connection.start(peer.getLocalSocketAddress());
            Socket first = peer.accept();
            waitFor(() -> channel != null);
            PushMessage big = big();
            connection.send(channel, big);
            Thread.sleep(200);
            // The frame's length is the encoded buffer's remaining bytes; readFully blocks until
            // all of them arrive, and they must equal the encoded array.
            byte[] frame = new byte[big.toByteBuffer().remaining()];
            new DataInputStream(first.getInputStream()).readFully(frame);
            assertArrayEquals(big.toByteBuffer().array(), frame);
            waitFor(() -> events.contains("sent big"));

            channel = null;
            connection.stop();
            connection.start(peer.getLocalSocketAddress());
            Socket second = peer.accept();
            waitFor(() -> channel != null);
            connection.send(channel, new PushMessage(PushMessage.PING).put("ack", "small"));
            waitFor(() -> events.contains("sent small"));
            // The exact event list shows that the big message was reported sent once and that stop
            // added no closed event.
            assertEquals(Arrays.asList("connected", "sent big", "connected", "sent small"), events);

            connection.send(channel, big);
            Thread.sleep(200);
            // A linger of zero makes close send a reset while the peer has not read the second big
            // frame; the connection must then report closed.
            second.setSoLinger(true, 0);
            second.close();
            waitFor(() -> events.contains("closed"));
        }
    }
}
