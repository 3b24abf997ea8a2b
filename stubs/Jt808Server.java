/*
 * Stand-in for the JT808 platform server that the terminal talks to, which cannot be had here.
 * Run: java stubs/Jt808Server.java [port]   (listens on 127.0.0.1, port 6808 unless given)
 *
 * It does the platform's part for real: splits the stream on 0x7e, undoes the escaping, checks the XOR
 * check code, reads the header and prints one line a message; registers terminals (0x0100 -> 0x8100
 * with a fresh token, or a refusal when the plate or the terminal id belongs to another phone),
 * authenticates them (0x0102 -> 0x8001), acknowledges heartbeats and locations (0x8001) and prints the
 * decoded position; any other message gets 0x8001 result 3 (not supported). Each line typed on its
 * standard input goes to every connected terminal as a text message (0x8300, GBK).
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a local JT808 platform for testing: the accept loop gives each socket its own Terminal
 * thread, and the console thread sends typed lines through the shared terminals list.
 * Registrations, tokens and the flow counter are kept in memory shared by all terminals, so a
 * restart forgets every token and terminals must register again.
 */
public class Jt808Server {

    static final Charset GBK = Charset.forName("GBK");
    static final Map<String, String> tokens = new ConcurrentHashMap<>();      // phone -> token
    static final Map<String, String> plates = new ConcurrentHashMap<>();      // plate -> phone
    static final Map<String, String> terminalIds = new ConcurrentHashMap<>(); // terminal id -> phone
    static final List<Terminal> terminals = new CopyOnWriteArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static int flowId;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6808;
        // Binds to the loopback address only, so only terminals on the same machine can reach it,
        // whatever port is given.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("JT808 platform stand-in listening on 127.0.0.1:" + port);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    byte[] text = line.getBytes(GBK);
                    byte[] body = new byte[text.length + 1];
                    body[0] = 0x0c; // terminal display + TTS
                    System.arraycopy(text, 0, body, 1, text.length);
                    for (Terminal terminal : terminals) {
                        terminal.send(0x8300, body);
                        System.out.println("-> " + terminal.name() + " 0x8300 text: " + line);
                    }
                }
            } catch (IOException e) {
                System.out.println("console closed: " + e.getMessage());
            }
        });
        console.setDaemon(true);
        console.start();
        while (true) {
            Terminal terminal = new Terminal(server.accept());
            new Thread(terminal).start();
        }
    }

    static synchronized int nextFlowId() {
        flowId = (flowId + 1) & 0xffff;
        return flowId;
    }

    static int number(byte[] b, int start, int length) {
        int value = 0;
        for (int i = start; i < start + length; i++) {
            value = (value << 8) | (b[i] & 0xff);
        }
        return value;
    }

    static String bcd(byte[] b, int start, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + length; i++) {
            sb.append((b[i] >> 4) & 0x0f).append(b[i] & 0x0f);
        }
        return sb.toString();
    }

    static class Terminal implements Runnable {
        final Socket socket;
        byte[] phoneBcd = new byte[6];
        String phone = "?";

        Terminal(Socket socket) {
            this.socket = socket;
        }

        String name() {
            return phone + "@" + socket.getRemoteSocketAddress();
        }

        public void run() {
            System.out.println("connected: " + socket.getRemoteSocketAddress());
            terminals.add(this);
            try (InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    if (b != 0x7e) {
                        frame.write(b);
                    } else if (frame.size() > 0) {
                        handle(unescape(frame.toByteArray()));
                        frame.reset();
                    }
                }
            } catch (IOException e) {
                System.out.println("read failed: " + e.getMessage());
            } finally {
                terminals.remove(this);
                System.out.println("closed: " + name());
            }
        }

        static byte[] unescape(byte[] b) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < b.length; i++) {
                out.write(b[i] == 0x7d && i + 1 < b.length ? 0x7c + b[++i] : b[i]);
            }
            return out.toByteArray();
        }

        void handle(byte[] m) throws IOException {
            byte check = 0;
            for (int i = 0; i < m.length - 1; i++) {
                check ^= m[i];
            }
            if (m.length < 13 || check != m[m.length - 1]) {
                System.out.println("dropped frame (short or bad check code): " + hex(m));
                return;
            }
            int msgId = number(m, 0, 2);
            int props = number(m, 2, 2);
            int start = (props & 0x2000) != 0 ? 16 : 12;
            // Only the subpackage flag and the 10-bit length are read from the properties, so the
            // encryption bits are ignored. Each package of a split message is handled and
            // acknowledged on its own rather than joined with the other packages first.
            byte[] body = Arrays.copyOfRange(m, start, Math.min(start + (props & 0x3ff), m.length - 1));
            phoneBcd = Arrays.copyOfRange(m, 4, 10);
            phone = bcd(m, 4, 6);
            int terminalFlowId = number(m, 10, 2);
            String line = String.format("<- %s 0x%04x flow %d body %d bytes", phone, msgId, terminalFlowId, body.length);
            switch (msgId) {
                case 0x0100: {
                    String terminalId = new String(body, 29, 7, GBK).trim();
                    String plate = new String(body, 37, body.length - 37, GBK);
                    int result = 0;
                    if (!phone.equals(plates.getOrDefault(plate, phone))) {
                        result = 1;
                    } else if (!phone.equals(terminalIds.getOrDefault(terminalId, phone))) {
                        result = 3;
                    }
                    System.out.printf("%s register: province %d city %d manufacturer %s type %s terminal %s colour %d plate %s -> result %d%n",
                            line, number(body, 0, 2), number(body, 2, 2), hex(Arrays.copyOfRange(body, 4, 9)),
                            hex(Arrays.copyOfRange(body, 9, 29)), terminalId, body[36], plate, result);
                    byte[] reply = {(byte) (terminalFlowId >> 8), (byte) terminalFlowId, (byte) result};
                    if (result == 0) {
                        plates.put(plate, phone);
                        terminalIds.put(terminalId, phone);
                        StringBuilder token = new StringBuilder();
                        for (int i = 0; i < 12; i++) {
                            token.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                        }
                        tokens.put(phone, token.toString());
                        reply = concat(reply, token.toString().getBytes(GBK));
                        System.out.println("   token " + token);
                    }
                    send(0x8100, reply);
                    return;
                }
                case 0x0102: {
                    String token = new String(body, GBK);
                    int result = token.equals(tokens.get(phone)) ? 0 : 1;
                    System.out.println(line + " auth: token " + token + " -> result " + result);
                    common(terminalFlowId, msgId, result);
                    return;
                }
                case 0x0002:
                    System.out.println(line + " heartbeat");
                    common(terminalFlowId, msgId, 0);
                    return;
                case 0x0200:
                    System.out.println(line + " location: " + location(body));
                    common(terminalFlowId, msgId, 0);
                    return;
                default:
                    System.out.println(line + " not supported");
                    common(terminalFlowId, msgId, 3);
            }
        }

        static String location(byte[] b) {
            StringBuilder sb = new StringBuilder(String.format("alarm %d status %d lat %.6f lon %.6f altitude %d m speed %.1f km/h direction %d time 20%s",
                    number(b, 0, 4), number(b, 4, 4), number(b, 8, 4) / 1e6, number(b, 12, 4) / 1e6, (short) number(b, 16, 2),
                    number(b, 18, 2) / 10.0, number(b, 20, 2), bcd(b, 22, 6).replaceAll("(..)(..)(..)(..)(..)(..)", "$1-$2-$3 $4:$5:$6")));
            for (int i = 28; i + 1 < b.length; i += 2 + (b[i + 1] & 0xff)) {
                int id = b[i] & 0xff;
                int length = b[i + 1] & 0xff;
                if (id == 0x01) {
                    sb.append(String.format(" mileage %.1f km", number(b, i + 2, length) / 10.0));
                } else if (id == 0x31) {
                    sb.append(" satellites ").append(number(b, i + 2, length));
                } else {
                    sb.append(String.format(" item 0x%02x %s", id, hex(Arrays.copyOfRange(b, i + 2, i + 2 + length))));
                }
            }
            return sb.toString();
        }

        void common(int terminalFlowId, int msgId, int result) throws IOException {
            send(0x8001, new byte[]{(byte) (terminalFlowId >> 8), (byte) terminalFlowId, (byte) (msgId >> 8), (byte) msgId, (byte) result});
        }

        /**
         * The body length goes straight into the properties field and the body is never split into
         * packages, so this only suits short replies such as acknowledgements and typed console
         * lines.
         */
        synchronized void send(int msgId, byte[] body) throws IOException {
            int flow = nextFlowId();
            byte[] m = concat(new byte[]{(byte) (msgId >> 8), (byte) msgId, (byte) (body.length >> 8), (byte) body.length},
                    phoneBcd, new byte[]{(byte) (flow >> 8), (byte) flow}, body);
            byte check = 0;
            for (byte b : m) {
                check ^= b;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x7e);
            for (byte b : concat(m, new byte[]{check})) {
                if (b == 0x7e || b == 0x7d) {
                    out.write(0x7d);
                    out.write(b == 0x7e ? 0x02 : 0x01);
                } else {
                    out.write(b);
                }
            }
            out.write(0x7e);
            OutputStream os = socket.getOutputStream();
            os.write(out.toByteArray());
            os.flush();
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
