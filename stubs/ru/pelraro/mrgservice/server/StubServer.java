// Stand-in for the services' server, which is not rebuilt here: an HTTP server on a free loopback
// port (the JDK's com.sun.net.httpserver) that tests start and name in the options' "server". It
// answers each action with the JSON a test gave it for that action and "{}" for any other, except
// that a receipt check it was given no answer for is answered unpaid.
package ru.pelraro.mrgservice.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

public class StubServer {

    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                String answer;
                try {
                    final JSONObject params = new JSONObject(MRGSStreamUtils.streamToString(exchange.getRequestBody()));
                    received.add(params);
                    answer = answerFor(params.getJSONObject("GET").getString("action"));
                } catch (final JSONException e) {
                    answer = "{}";
                }
                final byte[] body = answer.getBytes(Charset.forName("utf-8"));
                exchange.sendResponseHeaders(200, body.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public static StubServer start() throws IOException {
        return new StubServer();
    }

    private String answerFor(final String action) throws JSONException {
        final String answer = answers.get(action);
        if (answer != null) {
            return answer;
        }
        if ("BankCheckReceipt".equals(action)) {
            return new JSONObject().put("action", action).put("errorText", "payment not received").toString();
        }
        return "{}";
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * The JSON the server answers the action with from now on.
     */
    public void answer(final String action, final String json) {
        answers.put(action, json);
    }

    /**
     * The params ({"GET": ..., "POST": ...}) of each request received, in order.
     */
    public List<JSONObject> getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }
}
