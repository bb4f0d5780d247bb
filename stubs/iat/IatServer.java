/*
 * Imitates the dictation WebSocket endpoint for tests. start makes a localhost certificate and a
 * trust store. The dispatcher checks each request's signed query before upgrading, and each
 * accepted socket gets its own Session. A Session buffers audio frames, resampled to 16 kHz where
 * needed, until a status-2 frame arrives. It then runs pocketsphinx_continuous on the whole buffer
 * and sends result frames. trustInThisJvm needs start to have run first, because the trust store
 * path is set there.
 */
package iat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the iFlytek IAT WebSocket service (wss://HOST/v2/iat), which can't be reached
 * here. It serves one account on localhost over TLS, checks the signed handshake, speaks the
 * frame protocol and hands the audio it receives to Debian's pocketsphinx (en-us model) for the
 * words. Settings: iat.port (0 picks one), iat.appId, iat.apiKey, iat.apiSecret.
 */
public final class IatServer implements Closeable {
    public static final String PATH = "/v2/iat";
    public static final String TRUST_STORE_PASSWORD = "changeit";
    public static final int CODE_BAD_FRAME = 10106;
    public static final int CODE_APP_ID_MISMATCH = 10313;
    public static final int CODE_ENGINE_FAILED = 10700;
    private static final long MAX_CLOCK_SKEW_SECONDS = 300;
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern RATE = Pattern.compile("^audio/L16;rate=(16000|8000)$");

    private final String appId;
    private final String apiKey;
    private final String apiSecret;
    private final MockWebServer server = new MockWebServer();
    /**
     * Each finished session's joined words are added here, including an empty string when
     * pocketsphinx hears nothing. The copy-on-write list lets tests iterate it while session
     * threads append.
     */
    private final List<String> transcripts = new CopyOnWriteArrayList<>();
    private Path trustStore;

    public IatServer(String appId, String apiKey, String apiSecret) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    /** The account and port come from the iat.* system properties. */
    public static IatServer startFromSettings() throws Exception {
        IatServer server = new IatServer(requiredSetting("iat.appId"), requiredSetting("iat.apiKey"), requiredSetting("iat.apiSecret"));
        server.start(Integer.getInteger("iat.port", 0));
        return server;
    }

    private static String requiredSetting(String name) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("setting " + name + " is required");
        }
        return value;
    }

    /**
     * Starts on localhost with a new certificate for "localhost", and writes a PKCS12 trust store
     * that holds it.
     */
    public void start(int port) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handshake(request.getRequestUrl());
            }
        });
        server.start(InetAddress.getByName("localhost"), port);

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("localhost", certificate.certificate());
        trustStore = Files.createTempFile("iat-truststore", ".p12");
        trustStore.toFile().deleteOnExit();
        try (OutputStream output = Files.newOutputStream(trustStore)) {
            store.store(output, TRUST_STORE_PASSWORD.toCharArray());
        }
    }

    /** Points this JVM's standard trust-store settings at the server's certificate. */
    public void trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The host option that reaches this server. */
    public String host() {
        return "localhost:" + server.getPort();
    }

    /** The full transcript sent in each finished session, oldest first. */
    public List<String> transcripts() {
        return transcripts;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse handshake(HttpUrl url) {
        if (!PATH.equals(url.encodedPath())) {
            return new MockResponse().setResponseCode(404);
        }
        String refusal = refusal(url);
        if (refusal != null) {
            return new MockResponse().setResponseCode(401).setBody(JSON.toJSONString(Map.of("message", refusal)));
        }
        return new MockResponse().withWebSocketUpgrade(new Session());
    }

    /** Why the signed handshake is refused, or null when the signature, api_key and date hold. */
    private String refusal(HttpUrl url) {
        String host = url.queryParameter("host");
        String date = url.queryParameter("date");
        String authorization = url.queryParameter("authorization");
        if (host == null || date == null || authorization == null) {
            return "authorization, date and host are required";
        }
        try {
            Map<String, String> fields = new HashMap<>();
            Matcher matcher = FIELD.matcher(new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8));
            while (matcher.find()) {
                fields.put(matcher.group(1), matcher.group(2));
            }
            if (!apiKey.equals(fields.get("api_key"))) {
                return "api_key is unknown";
            }
            Instant signedAt = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            if (Math.abs(Duration.between(signedAt, Instant.now()).getSeconds()) > MAX_CLOCK_SKEW_SECONDS) {
                return "date is not recent";
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(("host: " + host + "\ndate: " + date + "\nGET " + url.encodedPath() + " HTTP/1.1")
                    .getBytes(StandardCharsets.UTF_8));
            String signature = fields.get("signature");
            if (signature == null || !MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature))) {
                return "signature does not match";
            }
            return null;
        } catch (Exception error) {
            return "authorization is malformed: " + error.getMessage();
        }
    }

    /** One recognition session: collects the audio frames, then answers with the words. */
    private final class Session extends WebSocketListener {
        private final String sid = "iat" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private boolean started;
        private boolean wordByWord;

        @Override
        public void onMessage(WebSocket socket, String text) {
            JSONObject data;
            try {
                JSONObject frame = JSON.parseObject(text);
                data = frame.getJSONObject("data");
                if (!started) {
                    JSONObject common = frame.getJSONObject("common");
                    JSONObject business = frame.getJSONObject("business");
                    if (data == null || data.getIntValue("status") != 0 || business == null) {
                        refuse(socket, CODE_BAD_FRAME, "the first frame needs data.status 0, common and business");
                        return;
                    }
                    if (common == null || !appId.equals(common.getString("app_id"))) {
                        refuse(socket, CODE_APP_ID_MISMATCH, "app_id is unknown");
                        return;
                    }
                    wordByWord = "wpgs".equals(business.getString("dwa"));
                    started = true;
                }
                Matcher rate = RATE.matcher(data == null ? "" : String.valueOf(data.getString("format")));
                if (!rate.find()) {
                    refuse(socket, CODE_BAD_FRAME, "data.format must be audio/L16;rate=16000 or 8000");
                    return;
                }
                byte[] pcm = Base64.getDecoder().decode(data.getString("audio") == null ? "" : data.getString("audio"));
                audio.writeBytes(rate.group(1).equals("8000") ? upsample(pcm) : pcm);
            } catch (RuntimeException error) {
                refuse(socket, CODE_BAD_FRAME, "frame is malformed: " + error.getMessage());
                return;
            }

            // Results go out only once the status-2 frame arrives, so nothing is answered while
            // audio is still streaming, and a session that never sends status 2 gets no reply.
            if (data.getIntValue("status") == 2) {
                try {
                    answer(socket, recognize(audio.toByteArray()));
                } catch (IOException | InterruptedException error) {
                    refuse(socket, CODE_ENGINE_FAILED, "recognition failed: " + error.getMessage());
                    return;
                }
                socket.close(1000, "session finished");
            }
        }

        private void refuse(WebSocket socket, int code, String message) {
            JSONObject reply = new JSONObject();
            reply.put("code", code);
            reply.put("message", message);
            reply.put("sid", sid);
            socket.send(reply.toJSONString());
            socket.close(1000, message);
        }

        /**
         * Without wpgs, one result per utterance. With it, one growing result per word, each
         * replacing (rpl) every result before it. The last has data.status 2 and ls true.
         */
        private void answer(WebSocket socket, List<String> utterances) {
            List<String> words = new ArrayList<>();
            List<Integer> resultEnds = new ArrayList<>();
            for (String utterance : utterances) {
                for (String word : utterance.split("\\s+")) {
                    words.add(words.isEmpty() ? word : " " + word);
                    if (wordByWord) {
                        resultEnds.add(words.size());
                    }
                }
                if (!wordByWord) {
                    resultEnds.add(words.size());
                }
            }
            // With no words at all, one empty result is still sent, so the client always receives
            // a last frame with status 2 and ls true.
            if (resultEnds.isEmpty()) {
                resultEnds.add(0);
            }
            transcripts.add(String.join("", words));

            int begin = 0;
            for (int index = 0; index < resultEnds.size(); index += 1) {
                int sn = index + 1;
                boolean last = sn == resultEnds.size();
                JSONArray ws = new JSONArray();
                for (String word : words.subList(wordByWord ? 0 : begin, resultEnds.get(index))) {
                    JSONObject candidate = new JSONObject();
                    candidate.put("w", word);
                    JSONObject entry = new JSONObject();
                    entry.put("cw", List.of(candidate));
                    ws.add(entry);
                }
                begin = resultEnds.get(index);

                JSONObject result = new JSONObject();
                result.put("sn", sn);
                result.put("ls", last);
                result.put("ws", ws);
                if (wordByWord) {
                    // For the words "hello world" with wpgs, sn 1 carries "hello" with pgs apd. sn
                    // 2 carries "hello" and " world" with pgs rpl and rg [1,1], replacing the
                    // first.
                    result.put("pgs", sn == 1 ? "apd" : "rpl");
                    if (sn > 1) {
                        result.put("rg", List.of(1, sn - 1));
                    }
                }
                JSONObject data = new JSONObject();
                data.put("status", last ? 2 : 1);
                data.put("result", result);
                JSONObject reply = new JSONObject();
                reply.put("code", 0);
                reply.put("message", "success");
                reply.put("sid", sid);
                reply.put("data", data);
                socket.send(reply.toJSONString());
            }
        }
    }

    /** 8 kHz 16-bit PCM to 16 kHz, each added sample the mean of its neighbours, for the 16 kHz model. */
    private static byte[] upsample(byte[] pcm) {
        ShortBuffer input = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Each input sample yields two output samples, so four bytes. For example, 100, 200 become
        // 100, 150, 200, 200, because the last sample pairs with itself. An odd trailing byte is
        // dropped by the short view.
        ByteBuffer output = ByteBuffer.allocate(input.limit() * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int index = 0; index < input.limit(); index += 1) {
            short sample = input.get(index);
            short next = index + 1 < input.limit() ? input.get(index + 1) : sample;
            output.putShort(sample).putShort((short) ((sample + next) / 2));
        }
        return output.array();
    }

    /** The utterances that pocketsphinx hears in 16 kHz 16-bit mono PCM, one per line it prints. */
    private static List<String> recognize(byte[] pcm) throws IOException, InterruptedException {
        Path raw = Files.createTempFile("iat-audio", ".raw");
        try {
            Files.write(raw, pcm);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.toString(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            List<String> utterances;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                utterances = reader.lines().map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
            }
            if (process.waitFor() != 0) {
                throw new IOException("pocketsphinx_continuous exited with " + process.exitValue());
            }
            return utterances;
        } finally {
            Files.deleteIfExists(raw);
        }
    }

    public static void main(String[] args) throws Exception {
        IatServer server = startFromSettings();
        System.out.println("IAT stand-in: host " + server.host() + ", path " + PATH);
        System.out.println("trust store: -Djavax.net.ssl.trustStore=" + server.trustStore
                + " -Djavax.net.ssl.trustStorePassword=" + TRUST_STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Thread.currentThread().join();
    }
}
