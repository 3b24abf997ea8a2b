package com.dormetix.elocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dormetix.elocation.util.BitOperation;
import com.dormetix.elocation.util.ProtocolUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A platform peer on 127.0.0.1 for the tests: reads the terminal's frames and sends frames back. */
public class TestPeer implements Closeable {

    public final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    public volatile int accepted;
    public volatile int closed;
    private final ServerSocket server;
    private volatile Socket socket;
    private int flowId = 0x7d7e; // escaped on the wire

    public TestPeer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "test-peer");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                socket = s;
                accepted++;
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    frame.write(b);
                    if (b == 0x7e && frame.size() > 1) {
                        frames.add(unframe(frame.toByteArray()));
                        frame.reset();
                    }
                }
            } catch (IOException | AssertionError ignored) {
                // closed
            }
            closed++;
        }
    }

    /** Checks the flags and the check code of an escaped frame and gives back its header and body. */
    public static byte[] unframe(byte[] frame) {
        assertEquals(0x7e, frame[0]);
        assertEquals(0x7e, frame[frame.length - 1]);
        byte[] bytes = ProtocolUtils.doEscape4Receive(Arrays.copyOfRange(frame, 1, frame.length - 1));
        assertEquals(ProtocolUtils.getCheckCode(bytes, 0, bytes.length - 1), bytes[bytes.length - 1]);
        return Arrays.copyOf(bytes, bytes.length - 1);
    }

    /** Header, body and check code of a platform message, unescaped and without flags. */
    public static byte[] content(int msgId, int flowId, byte[] body) {
        byte[] headerAndBody = BitOperation.concatAll(BitOperation.integerTo2Bytes(msgId),
                BitOperation.integerTo2Bytes(body.length), new byte[]{0x01, 0x38, 0x00, 0x13, (byte) 0x80, 0x00},
                BitOperation.integerTo2Bytes(flowId), body);
        return BitOperation.concatAll(headerAndBody, new byte[]{ProtocolUtils.getCheckCode(headerAndBody, 0, headerAndBody.length)});
    }

    public void send(int msgId, byte[] body) throws IOException {
        byte[] content = content(msgId, flowId++, body);
        byte[] frame = ProtocolUtils.doEscape4Send(BitOperation.concatAll(new byte[]{0x7e}, content, new byte[]{0x7e}), 1, content.length + 1);
        socket.getOutputStream().write(frame);
    }

    /** Runs the main looper until the terminal sends a message with this id; returns its header and body. */
    public byte[] next(int msgId) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] frame = frames.poll(20, TimeUnit.MILLISECONDS);
            if (frame != null && BitOperation.byteToInteger(Arrays.copyOf(frame, 2)) == msgId) {
                return frame;
            }
        }
        fail("no message " + Integer.toHexString(msgId));
        return null;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            idle(20);
        }
    }

    /** Runs the main looper for a while, with the peer's frames going on in the background. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public void drop() throws IOException {
        socket.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (socket != null) {
            socket.close();
        }
    }
}
