package com.t3a.radio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/StationStub.java once per test JVM, as its own process (Robolectric's Conscrypt
 * breaks a JDK HTTPS server inside this one), with a play log that the tests write.
 */
final class Station {
    static final Path PLAY_LOG = Path.of("target/playlist.txt");
    private static Process stub;

    static synchronized void start() throws Exception {
        if (stub != null) return;
        Files.writeString(PLAY_LOG, "Aurora Lane - Northern Lights\n");
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StationStub.java", PLAY_LOG.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // The hosts file is read through an interruptible channel, and ExoPlayer interrupts its
        // loader on release: resolve both names once here, cached for good (see the argLine).
        InetAddress.getByName("stream.example");
        InetAddress.getByName("radio-station.example");
        for (int port : new int[]{2020, 443}) {
            for (int tries = 0; ; tries++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    if (tries == 600) throw notYet;
                    Thread.sleep(100);
                }
            }
        }
    }

    /** Runs the paused main looper until the condition holds, for up to 20 s of real time. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
