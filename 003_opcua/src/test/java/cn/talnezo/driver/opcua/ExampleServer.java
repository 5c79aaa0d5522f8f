/*
 * Launches the example server jar from target in a separate JVM and waits until its port accepts
 * TCP connections. It also gives tests two helpers: a direct read of a namespace-2 node through a
 * throwaway client, and a polling wait. The static process field is shared by all callers in the
 * JVM, and start must run before read or any driver call that needs the server.
 */
package cn.talnezo.driver.opcua;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;

/**
 * Eclipse Milo's example server, started once as a child process for all tests and stopped when
 * the test JVM exits.
 */
public final class ExampleServer {

    /**
     * URL and PORT must name the same port, because start probes PORT while tests connect to URL.
     */
    public static final String URL = "opc.tcp://127.0.0.1:12686/milo";

    public static final int PORT = 12686;

    private static Process process;

    private ExampleServer() {
    }

    public static synchronized void start() throws Exception {
        // A second call returns at once, so every test class can call start in its setup.
        if (process != null) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        process = new ProcessBuilder(java, "-cp", "target/server-examples.jar", "org.eclipse.milo.examples.server.ExampleServer")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/example-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls for up to 60 seconds. Each attempt connects with a 500 ms timeout and sleeps 500
        // ms after a failure, and the first accepted connection counts as ready.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
                return;
            } catch (Exception e) {
                TimeUnit.MILLISECONDS.sleep(500);
            }
        }
        throw new IllegalStateException("example server did not start, see target/example-server.log");
    }

    /**
     * Reads a HelloWorld variable straight from the server, beside the driver.
     */
    public static Object read(String identifier) throws Exception {
        OpcUaClient client = OpcUaClient.create(URL);
        try {
            client.connect().get(10, TimeUnit.SECONDS);
            // Reads node ns=2 with the given string identifier and max age 0, then unwraps the
            // DataValue and then the Variant to the raw Java value.
            return client.readValue(0, TimestampsToReturn.Neither, new NodeId(2, identifier)).get(10, TimeUnit.SECONDS).getValue().getValue();
        } finally {
            // Disconnects in finally so a failed read does not leave the client's session open.
            client.disconnect().get(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Polls until the condition holds or the time is up.
     */
    public static void await(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that already holds returns at once.
        // A timeout throws AssertionError, so the test fails instead of hanging.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            TimeUnit.MILLISECONDS.sleep(200);
        }
    }
}
