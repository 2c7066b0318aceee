/*
 * Drives the /events endpoint with a real SockJS STOMP client, authenticating through a bearer
 * token in the CONNECT headers. connect stores the session in a field, which the after-each hook
 * disconnects. Each subscription gets its own queue of parsed JSON messages, while session-level
 * error frames and transport failures go to the shared errors queue. The tests cover pushes of
 * model content and change-log entries, closing idle spreadsheet instances through reflective
 * calls into XLHandleManager, and refusal of connections and subscriptions without rights.
 */
package app.elvodex.webservice;

import app.elvodex.webservice.xlhandler.XLHandleManager;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Type;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * STOMP over SockJS at /events, as a browser client uses it.
 */
class StompTest extends ApiTest {
    private static final String OWNER = "live@example.com";

    @LocalServerPort
    int port;

    @Autowired
    XLHandleManager xlHandleManager;

    /**
     * Shared across every connect in a test; the refusal test clears it before each destination.
     */
    final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
    StompSession session;

    @AfterEach
    void disconnect() {
        // Some tests have already disconnected, either directly or through the loop in the refusal
        // test, so the connection check avoids a second disconnect.
        if (session != null && session.isConnected()) session.disconnect();
    }

    StompSession connect(String email) throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        // Accepts every MIME type, so frames with any content type, or none, are converted to
        // String instead of being dropped.
        client.setMessageConverter(new StringMessageConverter(java.nio.charset.StandardCharsets.UTF_8) {
            @Override
            protected boolean supportsMimeType(org.springframework.messaging.MessageHeaders headers) {
                return true;
            }
        });
        StompHeaders connectHeaders = new StompHeaders();
        // A null email sends no Authorization header, which lets a test check that an anonymous
        // connect is refused.
        if (email != null) connectHeaders.add("Authorization", "Bearer " + token(email));
        // Waits up to 10 seconds; a refused or failed connect surfaces as an exception from get.
        session = client.connectAsync("http://localhost:" + port + "/events", new WebSocketHttpHeaders(), connectHeaders,
                new StompSessionHandlerAdapter() {
                    @Override
                    public Type getPayloadType(StompHeaders headers) {
                        return String.class;
                    }

                    @Override
                    public void handleFrame(StompHeaders headers, Object payload) {
                        // Frames not tied to a subscription arrive here, such as ERROR.
                        // String.valueOf turns a missing message header into "null", because the
                        // queue rejects null elements.
                        errors.add(String.valueOf(headers.getFirst("message")));
                    }

                    // A refusal closes the connection after the ERROR frame. Spring drops that
                    // frame when another send to the session is still in progress, so the close
                    // alone also counts.
                    @Override
                    public void handleTransportError(StompSession session, Throwable exception) {
                        errors.add(String.valueOf(exception));
                    }
                }).get(10, TimeUnit.SECONDS);
        return session;
    }

    BlockingQueue<JsonNode> subscribe(String destination) {
        BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
        session.subscribe(destination, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return String.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                try {
                    messages.add(objectMapper.readTree((String) payload));
                } catch (Exception e) {
                    // Non-JSON payloads are kept as text nodes, so any frame on a refused
                    // destination still shows up in the queue.
                    messages.add(objectMapper.getNodeFactory().textNode(String.valueOf(payload)));
                }
            }
        });
        return messages;
    }

    long modelWithVariable() throws Exception {
        long modelId = createModel(OWNER, "Live");
        long area = createArea(OWNER, modelId, "Income");
        long sub = createSubArea(OWNER, modelId, area, "Lines", false);
        createVariable(OWNER, modelId, area, sub, "Sales", "", "input", "monetary");
        return modelId;
    }

    /**
     * The model built by modelWithVariable has just one variable, so index 0 is Sales.
     */
    long salesId(JsonNode content) {
        return content.get("variables").get(0).get("id").asLong();
    }

    @Test
    void subscribersReceiveTheModelItsChangesAndTheChangeLog() throws Exception {
        long modelId = modelWithVariable();
        connect(OWNER);
        // The destination is the model id followed by the scenario number; subscribing makes the
        // server push the current model content, which the first poll receives.
        BlockingQueue<JsonNode> model = subscribe("/topic/model/" + modelId + "/1");
        BlockingQueue<JsonNode> changelog = subscribe("/topic/changelog/" + modelId);
        JsonNode content = model.poll(10, TimeUnit.SECONDS);
        assertThat(content.get("scenarioNumber").asInt()).isEqualTo(1);
        assertThat(content.get("variables").get(0).get("variableName").asText()).isEqualTo("Sales");

        long sales = salesId(content);
        // Storing a value triggers a fresh push on the same topic, where the first projection
        // value reads 42.
        created(OWNER, "/api/model/" + modelId + "/variable/" + sales + "/value", value(sales, 0, 42, 1, -1));
        JsonNode pushed = model.poll(10, TimeUnit.SECONDS);
        assertThat(pushed.get("scenarioNumber").asInt()).isEqualTo(1);
        assertThat(pushed.get("variables").get(0).get("projectionValues").get(0).get(0).asDouble()).isEqualTo(42.0);
        // value changes are not audited; a new segment is
        createSegment(OWNER, modelId, "North");
        JsonNode entry = changelog.poll(10, TimeUnit.SECONDS);
        assertThat(entry.get("action").asText()).isEqualTo("Added segment North");
        assertThat(entry.get("username").asText()).isEqualTo(OWNER);
    }

    @Test
    void idleInstancesCloseOnceNobodySubscribes() throws Exception {
        long modelId = modelWithVariable();
        connect(OWNER);
        // Waiting for the initial push ensures the instance for this model exists before the
        // cleanup runs.
        subscribe("/topic/model/" + modelId + "/0").poll(10, TimeUnit.SECONDS);
        Map<Long, ?> instances = (Map<Long, ?>) ReflectionTestUtils.getField(xlHandleManager, "xlInstanceByModelId");
        Object threshold = ReflectionTestUtils.getField(xlHandleManager, "inactivityThreshold");
        // A negative threshold makes every instance count as idle at once, so only an active
        // subscriber can keep it open.
        ReflectionTestUtils.setField(xlHandleManager, "inactivityThreshold", Duration.ofMillis(-1000));
        try {
            ReflectionTestUtils.invokeMethod(xlHandleManager, "closeUnusedDocuments");
            assertThat(instances).containsKey(modelId);
            session.disconnect();
            // The disconnect is processed asynchronously, so cleanup is retried every 100 ms for
            // up to 10 seconds until the instance disappears.
            long deadline = System.currentTimeMillis() + 10000;
            while (instances.containsKey(modelId) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                ReflectionTestUtils.invokeMethod(xlHandleManager, "closeUnusedDocuments");
            }
            assertThat(instances).doesNotContainKey(modelId);
        } finally {
            // The manager is a Spring bean that later tests in the same context reuse, so its
            // original threshold is restored.
            ReflectionTestUtils.setField(xlHandleManager, "inactivityThreshold", threshold);
        }
    }

    @Test
    void connectionsAndSubscriptionsWithoutRightsAreRefused() throws Exception {
        long modelId = modelWithVariable();
        assertThat(org.assertj.core.api.Assertions.catchThrowable(() -> connect(null))).isNotNull();
        // The destinations are: another user's model, a scenario of 9, a topic outside the model
        // paths, and a path with an extra segment.
        for (String destination : List.of("/topic/model/" + modelId + "/0", "/topic/model/" + modelId + "/9", "/topic/other",
                "/topic/model/" + modelId + "/0/extra")) {
            errors.clear();
            // Only the first destination is tried by a stranger; the rest use the owner, so their
            // refusal must come from the destination's form.
            connect(destination.endsWith("/0") ? "stranger@example.com" : OWNER);
            BlockingQueue<JsonNode> messages = subscribe(destination);
            String error = errors.poll(10, TimeUnit.SECONDS);
            assertThat(error).as(destination).isNotNull();
            // A one-second wait shows that no content was delivered after the refusal.
            assertThat(messages.poll(1, TimeUnit.SECONDS)).as(destination).isNull();
            // Closes the current session before the next connect replaces the field.
            disconnect();
        }
    }
}
