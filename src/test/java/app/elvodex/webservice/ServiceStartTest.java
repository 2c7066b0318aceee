/*
 * Checks that the running service enforces bearer tokens on API calls, leaves health and API docs
 * open, and answers a new user with no models.
 */
package app.elvodex.webservice;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ServiceStartTest extends ApiTest {

    @Test
    void pingAnswersPongWithATokenAndRefusesWithout() throws Exception {
        call("ping@example.com", HttpMethod.GET, "/api/ping", null)
                .andExpect(status().isOk()).andExpect(content().string("pong"));
        // Sends no Authorization header, and then a malformed bearer value; both must be refused
        // before the controller runs.
        mockMvc.perform(get("/api/ping")).andExpect(status().isUnauthorized());
        mockMvc.perform(get("/api/ping").header("Authorization", "Bearer not-a-token")).andExpect(status().isUnauthorized());
    }

    @Test
    void healthAndApiDocsNeedNoToken() throws Exception {
        mockMvc.perform(get("/actuator/health")).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("UP"));
        // The published OpenAPI document must describe the calculation endpoint with a summary.
        mockMvc.perform(get("/v3/api-docs")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/api/model/{modelId}/calculation'].get.summary").exists());
    }

    @Test
    void aFirstTimeUserHasNoModels() throws Exception {
        // The email comes only from the token, yet the response echoes it, with an empty models
        // list.
        call("first.time@example.com", HttpMethod.GET, "/api/user/models", null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.email").value("first.time@example.com"))
                .andExpect(jsonPath("$.models").isEmpty());
    }
}
