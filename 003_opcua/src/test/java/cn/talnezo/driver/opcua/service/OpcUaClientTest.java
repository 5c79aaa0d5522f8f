/*
 * Tests OpcUaClient moving between a master and a backup endpoint, and which tag values a device's
 * point keeps. The backup is the example server started once for the class. The master URL points
 * at a TcpProxy port that refuses connections until a test opens it; once open, the proxy either
 * forwards to the example server or accepts connections and never answers. startClient stores the
 * client in a field and starts it, and tearDown stops that client, closes every proxy socket and
 * shuts down the pool.
 */
package cn.talnezo.driver.opcua.service;

import cn.talnezo.driver.opcua.ExampleServer;
import cn.talnezo.driver.opcua.configuration.OpcuaDriverProperties;
import cn.talnezo.driver.opcua.models.Config;
import cn.talnezo.driver.opcua.models.OpcServerConfig;
import cn.talnezo.driver.opcua.models.OpcServerGroup;
import cn.talnezo.driver.opcua.models.Settings;
import cn.talnezo.driver.opcua.models.Tag;

import io.github.talnezo.sdk.driver.config.Device;
import io.github.talnezo.sdk.driver.model.Field;
import io.github.talnezo.sdk.driver.model.FieldType;
import io.github.talnezo.sdk.driver.model.Point;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The client's switch between master and backup, and what a device's point keeps.
 */
class OpcUaClientTest {

    private static final KeyStoreLoader KEY_STORE_LOADER = new KeyStoreLoader();

    /**
     * Core size 2 with a 64-slot queue, so threads beyond the second start only once the queue is
     * full.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64));

    /**
     * Its port refuses connections until open is called.
     */
    private final TcpProxy master = new TcpProxy();

    private OpcUaClient client;

    @BeforeAll
    static void startServer() throws Exception {
        ExampleServer.start();
    }

    @AfterEach
    void tearDown() {
        // Null in the point test, which never starts a client.
        if (client != null) {
            client.stop();
        }
        master.close();
        pool.shutdownNow();
    }

    /**
     * A client whose master goes through the proxy and whose backup is the example server.
     */
    private OpcUaClient startClient() {
        OpcuaDriverProperties properties = new OpcuaDriverProperties();
        // The second test's 1500 ms sleeps each span three of the 500 ms periods set here.
        properties.setReconnectInterval(Duration.ofMillis(300));
        properties.setCheckMasterInterval(Duration.ofMillis(500));
        properties.setConnectionTimeout(Duration.ofSeconds(5));
        Settings settings = new Settings();
        // The proxy is still closed at this point, so the backup is the only server the client can
        // reach at start.
        settings.setEndPointUrl("opc.tcp://127.0.0.1:" + master.port + "/milo");
        settings.setSecurityMode("None");
        settings.setSecurityPolicy("None");
        settings.setRecoveryToMaster(true);
        OpcServerConfig backup = new OpcServerConfig();
        backup.setName("backup");
        backup.setEndPointUrl(ExampleServer.URL);
        backup.setSecurityMode("None");
        backup.setSecurityPolicy("None");
        backup.setEnabled(true);
        settings.setServers(Collections.singletonList(backup));

        client = new OpcUaClient(pool, KEY_STORE_LOADER, properties, new OpcServerGroup(settings));
        client.addDevice(device(settings));
        client.start();
        return client;
    }

    private static Device<Config> device(Settings settings) {
        Tag tag = new Tag("HelloWorld/ScalarTypes/Int32", "s", false, "SIGNED_INTEGER", "INTEGER", "2");
        tag.setId("int32");
        Device<Config> device = new Device<>();
        device.setId("d1");
        device.setTable("t1");
        // These are written into the caller's Settings, which startClient also passes to the
        // client, so the client and the device config share one object.
        settings.setInterval(1.0);
        settings.setDisableReportBadQuality(false);
        settings.setDisableReportLatestIfNull(false);
        device.setConfig(new Config(new ArrayList<>(Collections.singletonList(tag)), null, settings));
        return device;
    }

    private boolean onServer(boolean isMaster) {
        // An empty current server gives false for either argument, so onServer(true) being false
        // only rules out the master.
        return client.getCurrentServer().map(server -> server.isMaster() == isMaster).orElse(false);
    }

    @Test
    void recoversToTheMasterOnceItIsUp() throws Exception {
        startClient();
        ExampleServer.await(20_000, () -> onServer(false));

        // Forwarding turns the master into the same example server, reached through the proxy.
        master.open(true);
        ExampleServer.await(20_000, () -> onServer(true));
        ExampleServer.await(20_000, () -> client.getData("t1", "d1") != null);
        assertThat(client.getData("t1", "d1").getFieldTypes()).containsEntry("int32", FieldType.INTEGER);
    }

    @Test
    void aClientStoppedDuringTheMasterCheckKeepsItsServer() throws Exception {
        startClient();
        ExampleServer.await(20_000, () -> onServer(false));

        // the master now accepts connections and never answers: the check hangs until stopped
        master.open(false);
        // This leaves enough time for a master check to start against the silent proxy and hang
        // before stop is called.
        Thread.sleep(1500);
        client.stop();
        Thread.sleep(1500);

        assertThat(onServer(true)).isFalse();
    }

    @Test
    void aPointKeepsOnlyTagsUpdatedWithinTheExpiration() throws Exception {
        Settings settings = new Settings();
        Device<Config> device = device(settings);
        OpcUaClient.DeviceTag stale = new OpcUaClient.DeviceTag(device.getConfig().getTags().get(0));
        Tag freshTag = new Tag();
        freshTag.setId("fresh");
        OpcUaClient.DeviceTag fresh = new OpcUaClient.DeviceTag(freshTag);
        OpcUaClient.DeviceTags tags = new OpcUaClient.DeviceTags(device, 200,
                new OpcUaClient.DeviceTag[]{stale, fresh}, Collections.singletonMap("fresh", FieldType.DOUBLE));

        stale.setValue(1);
        Thread.sleep(400);
        // stale was set about 400 ms earlier, past the 200 given to DeviceTags, so only fresh's
        // 2.5 is expected in the point.
        fresh.setValue(2.5);

        Point point = tags.getPoint();
        assertThat(point.getFields()).extracting(Field::getValue).containsExactly(2.5);
        assertThat(point.getFieldTypes()).containsEntry("fresh", FieldType.DOUBLE);
    }

    /**
     * A port for the master that is closed until opened; once open it forwards to the example
     * server, or holds every connection without answering.
     */
    static class TcpProxy implements Closeable {

        final int port;

        /**
         * Holds every server, accepted and outgoing socket, so close can release them.
         */
        private final List<Closeable> sockets = new ArrayList<>();

        TcpProxy() {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized void open(boolean forward) throws IOException {
            ServerSocket server = new ServerSocket();
            // Set before bind so that a port closed moments earlier can be bound again.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            sockets.add(server);
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket in = server.accept();
                        // Inside the lambda, this is the TcpProxy, so the accepting thread and
                        // close share one lock.
                        synchronized (this) {
                            sockets.add(in);
                            // Without forwarding, the accepted socket stays open but is never
                            // read, so the client connects and gets no reply.
                            if (forward) {
                                Socket out = new Socket("127.0.0.1", ExampleServer.PORT);
                                sockets.add(out);
                                pump(in.getInputStream(), out.getOutputStream());
                                pump(out.getInputStream(), in.getOutputStream());
                            }
                        }
                    }
                } catch (IOException ignore) {
                    // closed
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        private static void pump(InputStream from, OutputStream to) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    // Stops when read returns -1 at end of stream or throws after a close; with a
                    // nonempty buffer, read never returns 0.
                    for (int n; (n = from.read(buffer)) > 0; ) {
                        to.write(buffer, 0, n);
                        to.flush();
                    }
                } catch (IOException ignore) {
                    // closed
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public synchronized void close() {
            // Closing the server ends the accept loop, and closing the connections ends the pumps,
            // each through an IOException.
            for (Closeable socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                    // closing anyway
                }
            }
            // Cleared so a second close does nothing and open can bind the port again.
            sockets.clear();
        }
    }
}
