/*
 * Base class for integration tests. Subclasses call the helpers to build a model step by step: the
 * model, then an area, segment, sub-area and variable. Each create helper posts to the nested URL
 * of its parent and returns the new id. Every request carries a token minted for the given email,
 * so each call can act as a different user.
 */
package app.elvodex.webservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Runs the service against the test database, through the real security filter chain, with
 * bearer tokens signed by the sign-in stand-in's key (stubs/jwt). The server also listens on a
 * random port for the STOMP clients.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class ApiTest {

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * Rereads the PKCS#8 key file on every call and builds an RSA private key from it. It signs an
     * RS256 token whose subject and preferred_username are both the email, valid for 600 seconds.
     */
    protected static String token(String email) throws Exception {
        // Removing the armour lines and all whitespace leaves pure Base64, which the basic decoder
        // needs because it rejects line breaks.
        String pem = Files.readString(Path.of("stubs/jwt/private.pem"))
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder()
                .subject(email)
                .claim("preferred_username", email)
                .expirationTime(Date.from(Instant.now().plusSeconds(600)))
                .build());
        jwt.sign(new RSASSASigner(key));
        // serialize gives the compact dot-separated form that call sends after "Bearer ".
        return jwt.serialize();
    }

    /**
     * Calls the API as email; body is sent as JSON when not null.
     */
    protected ResultActions call(String email, HttpMethod method, String url, Object body) throws Exception {
        var builder = request(method, url).header("Authorization", "Bearer " + token(email));
        if (body != null) {
            // A String body is sent as is, so a test can post raw or malformed JSON; any other
            // object is serialised with the application's ObjectMapper.
            builder.contentType(MediaType.APPLICATION_JSON).content(body instanceof String text ? text : objectMapper.writeValueAsString(body));
        }
        return mockMvc.perform(builder);
    }

    /**
     * Expects 201 Created with a body that is just the new id. Any other status fails the
     * assertion, and a non-numeric body throws NumberFormatException.
     */
    protected long created(String email, String url, Object body) throws Exception {
        return Long.parseLong(call(email, HttpMethod.POST, url, body)
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
    }

    protected long createModel(String email, String name) throws Exception {
        // Three historical and five projection periods, starting in 2024.
        return created(email, "/api/model", Map.of("name", name, "startYear", 2024, "nbHistoricalPeriod", 3,
                "nbProjectionPeriod", 5, "company", "Acme", "currency", "NOK"));
    }

    protected long createArea(String email, long modelId, String name) throws Exception {
        return created(email, "/api/model/" + modelId + "/area", Map.of("areaName", name, "areaDescription", name));
    }

    protected long createSegment(String email, long modelId, String name) throws Exception {
        return created(email, "/api/model/" + modelId + "/segment", Map.of("segmentName", name, "segmentCurrency", "NOK"));
    }

    protected long createSubArea(String email, long modelId, long areaId, String name, boolean atSegment) throws Exception {
        // atSegment becomes modelledAtSegment of the new sub-area.
        return created(email, "/api/model/" + modelId + "/area/" + areaId + "/subarea",
                Map.of("subAreaName", name, "subAreaDescription", name, "modelledAtSegment", atSegment));
    }

    protected long createVariable(String email, long modelId, long areaId, long subAreaId, String name, String formula,
                                  String type, String format) throws Exception {
        return created(email, "/api/model/" + modelId + "/area/" + areaId + "/subarea/" + subAreaId + "/variable",
                variable(name, formula, type, format));
    }

    /**
     * Map.of rejects null values, so name, formula, type and format must all be non-null.
     */
    protected static Map<String, Object> variable(String name, String formula, String type, String format) {
        return Map.of("variableName", name, "variableFormula", formula, "variableType", type, "variableFormat", format,
                "variableDepth", 0, "variableApplyToHistoricals", false);
    }

    /**
     * A new value (id -1) of variableId; segmentId -1 for none.
     */
    protected static Map<String, Object> value(long variableId, Integer period, double value, int scenario, long segmentId) {
        // Period is put separately because Map.of rejects null and a test may pass a null period.
        // The HashMap copy accepts the null.
        Map<String, Object> data = new HashMap<>(Map.of("id", -1, "value", value, "scenarioNumber", scenario,
                "attachedSegmentId", segmentId, "attachedVariableId", variableId));
        data.put("period", period);
        return data;
    }

    /**
     * A sensitivity of three steps of each input; periods are years.
     */
    protected static Map<String, Object> sensitivity(String name, long variable1, long variable2, long measurement, int year1,
                                                     int year2, int measurementYear, double stepSize1, double stepSize2) {
        // Map.of takes at most ten pairs, so the eleventh, variable2StepSize, is added by put on
        // the mutable copy.
        Map<String, Object> data = new HashMap<>(Map.of("name", name, "variable1Id", variable1, "variable2Id", variable2,
                "measurementVariableId", measurement, "variable1Period", year1, "variable2Period", year2,
                "measurementVariablePeriod", measurementYear, "variable1Steps", 3, "variable2Steps", 3, "variable1StepSize", stepSize1));
        data.put("variable2StepSize", stepSize2);
        return data;
    }

    /**
     * Reads the response body as a JSON tree for field checks.
     */
    protected JsonNode json(ResultActions result) throws Exception {
        return objectMapper.readTree(result.andReturn().getResponse().getContentAsString());
    }
}
