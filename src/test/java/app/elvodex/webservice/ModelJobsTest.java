package app.elvodex.webservice;

import app.elvodex.webservice.model.logentry.LogEntryRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Models, their structure, values and users over REST, as a client calls them.
 */
class ModelJobsTest extends ApiTest {
    private static final String OWNER = "owner@example.com";

    @Autowired
    LogEntryRepository logEntryRepository;

    @Test
    void modelLifecycle() throws Exception {
        long modelId = createModel(OWNER, "Lifecycle");
        createModel(OWNER, "Another");
        JsonNode mine = json(call(OWNER, GET, "/api/user/models", null).andExpect(status().isOk()));
        assertThat(mine.get("models")).extracting(m -> m.get("role").asText()).containsOnly("ADMIN");
        assertThat(mine.get("models").size()).isGreaterThanOrEqualTo(2);

        call(OWNER, PUT, "/api/model/" + modelId, Map.of("name", "Renamed", "startYear", 2024, "nbHistoricalPeriod", 3,
                "nbProjectionPeriod", 5, "company", "Acme", "currency", "EUR")).andExpect(status().isOk());
        call(OWNER, GET, "/api/model/" + modelId + "/metadata", null)
                .andExpect(jsonPath("$.model.name").value("Renamed")).andExpect(jsonPath("$.model.currency").value("EUR"));

        call(OWNER, PUT, "/api/model/" + modelId + "/role/EDITOR", Map.of("value", "editor@example.com")).andExpect(status().isOk());
        call(OWNER, PATCH, "/api/model/" + modelId + "/lock", null).andExpect(status().isOk());
        call("editor@example.com", POST, "/api/model/" + modelId + "/area", Map.of("areaName", "Refused")).andExpect(status().isForbidden());
        call("editor@example.com", GET, "/api/model/" + modelId + "/metadata", null).andExpect(status().isOk());
        call(OWNER, PATCH, "/api/model/" + modelId + "/unlock", null).andExpect(status().isOk());
        call("editor@example.com", POST, "/api/model/" + modelId + "/area", Map.of("areaName", "Allowed")).andExpect(status().isCreated());

        assertThat(logEntryRepository.findAll()).extracting(e -> e.getAction()).contains("Added model Lifecycle", "Updated model Renamed");
        call(OWNER, DELETE, "/api/model/" + modelId, null).andExpect(status().isOk());
        call(OWNER, GET, "/api/model/" + modelId + "/metadata", null).andExpect(status().is4xxClientError());
    }

    @Test
    void areasSubAreasAndSegments() throws Exception {
        long modelId = createModel(OWNER, "Structure");
        String model = "/api/model/" + modelId;
        long area1 = createArea(OWNER, modelId, "Income");
        long area2 = createArea(OWNER, modelId, "Balance");
        call(OWNER, PUT, model + "/area/" + area1, Map.of("areaName", "Income statement")).andExpect(status().isOk());
        call(OWNER, POST, model + "/swap/" + area1 + "/" + area2, null).andExpect(status().isOk());
        long sub1 = createSubArea(OWNER, modelId, area1, "Revenue", false);
        long sub2 = createSubArea(OWNER, modelId, area1, "Costs", true);
        call(OWNER, PUT, model + "/area/" + area1 + "/subarea/" + sub2, Map.of("subAreaName", "Operating costs",
                "modelledAtSegment", true, "subAreaOrder", 2)).andExpect(status().isOk());
        call(OWNER, POST, model + "/area/" + area1 + "/swap/" + sub1 + "/" + sub2, null).andExpect(status().isOk());
        createVariable(OWNER, modelId, area1, sub1, "Sales", "100", "input", "monetary");

        long north = createSegment(OWNER, modelId, "North");
        long south = createSegment(OWNER, modelId, "South");
        call(OWNER, PUT, model + "/segment/" + south, Map.of("segmentName", "Southern", "segmentCurrency", "EUR")).andExpect(status().isOk());

        JsonNode metadata = json(call(OWNER, GET, model + "/metadata", null).andExpect(status().isOk()));
        assertThat(metadata.get("areas")).extracting(a -> a.get("areaName").asText()).containsExactly("Balance", "Income statement");
        assertThat(metadata.get("areas").get(1).get("subAreas")).extracting(a -> a.get("subAreaName").asText())
                .containsExactly("Operating costs", "Revenue");
        assertThat(metadata.get("segments")).extracting(a -> a.get("segmentName").asText()).containsExactly("North", "Southern");

        call(OWNER, DELETE, model + "/area/" + area1, null).andExpect(status().isBadRequest());
        call(OWNER, DELETE, model + "/area/" + area1 + "/subarea/" + sub1, null).andExpect(status().isBadRequest());
        call(OWNER, DELETE, model + "/area/" + area1 + "/subarea/" + sub2, null).andExpect(status().isOk());
        call(OWNER, DELETE, model + "/area/" + area2, null).andExpect(status().isOk());
        call(OWNER, DELETE, model + "/segment/" + north, null).andExpect(status().isOk());
        metadata = json(call(OWNER, GET, model + "/metadata", null));
        assertThat(metadata.get("areas")).hasSize(1);
        assertThat(metadata.get("segments")).hasSize(1);
        assertThat(logEntryRepository.findAll()).extracting(e -> e.getAction()).contains("Added segment North",
                "Removed segment North", "Updated segment Southern", "Added subarea Revenue", "Removed sub area Operating costs");

        // an update without an order keeps it, so the area takes new sub-areas after it
        call(OWNER, PUT, model + "/area/" + area1 + "/subarea/" + sub1, Map.of("subAreaName", "Revenue", "modelledAtSegment", false))
                .andExpect(status().isOk());
        long perSegment = createSubArea(OWNER, modelId, area1, "Per segment", true);
        long headcount = createVariable(OWNER, modelId, area1, perSegment, "Headcount", "", "input", "monetary");
        long west = created(OWNER, model + "/segmentwithvariablevalues", Map.of("segmentData",
                Map.of("segmentName", "West", "segmentCurrency", "NOK"), "variableValues", List.of(value(headcount, 0, 12, 0, -1))));
        metadata = json(call(OWNER, GET, model + "/metadata", null).andExpect(status().isOk()));
        assertThat(metadata.get("areas").get(0).get("subAreas")).extracting(a -> a.get("subAreaName").asText()).containsExactly("Revenue", "Per segment");
        assertThat(metadata.get("variables")).filteredOn(v -> v.get("id").asLong() == headcount).first()
                .satisfies(v -> assertThat(v.get("variableValues").get(0).get("attachedSegmentId").asLong()).isEqualTo(west));
    }

    @Test
    void variablesAndValues() throws Exception {
        long modelId = createModel(OWNER, "Variables");
        String model = "/api/model/" + modelId;
        long area = createArea(OWNER, modelId, "Income");
        long sub = createSubArea(OWNER, modelId, area, "Revenue", false);
        String subPath = model + "/area/" + area + "/subarea/" + sub + "/variable/";
        long sales = createVariable(OWNER, modelId, area, sub, "Sales", "", "input", "monetary");
        long growth = createVariable(OWNER, modelId, area, sub, "Uplift", "0.1", "constant", "percent");
        long revenue = createVariable(OWNER, modelId, area, sub, "Revenue", "Sales*(1+Uplift)", "formula", "monetary");

        call(OWNER, PUT, subPath + sales, variable("Turnover", "", "input", "monetary")).andExpect(status().isOk());
        JsonNode variables = json(call(OWNER, GET, model + "/metadata", null)).get("variables");
        assertThat(variables).filteredOn(v -> v.get("id").asLong() == revenue)
                .extracting(v -> v.get("variableFormula").asText()).containsExactly("Turnover*(1+Uplift)");
        call(OWNER, POST, model + "/swapvariable/" + sales + "/" + growth, null).andExpect(status().isOk());
        long foreignModel = createModel("foreign@example.com", "Foreign");
        long foreignArea = createArea("foreign@example.com", foreignModel, "Income");
        long foreignSub = createSubArea("foreign@example.com", foreignModel, foreignArea, "Revenue", false);
        long foreign1 = createVariable("foreign@example.com", foreignModel, foreignArea, foreignSub, "Costs", "", "input", "monetary");
        long foreign2 = createVariable("foreign@example.com", foreignModel, foreignArea, foreignSub, "Wages", "", "input", "monetary");
        call(OWNER, POST, model + "/swapvariable/" + foreign1 + "/" + foreign2, null).andExpect(status().isBadRequest());
        call(OWNER, DELETE, subPath + growth, null).andExpect(status().isBadRequest());

        long first = created(OWNER, model + "/variable/" + sales + "/value", value(sales, 0, 100, 0, -1));
        call(OWNER, POST, model + "/variable/" + sales + "/value", value(sales, 0, 50, 0, -1)).andExpect(status().isBadRequest());
        JsonNode ids = json(call(OWNER, POST, model + "/variablevalues", List.of(value(sales, 1, 110, 0, -1), value(sales, 2, 120, 0, -1)))
                .andExpect(status().isOk()));
        Map<String, Object> update = value(sales, 1, 111, 0, -1);
        update.put("id", ids.get(0).asLong());
        call(OWNER, POST, model + "/variablevalues", List.of(update)).andExpect(status().isOk());
        call(OWNER, POST, model + "/variablevalues/import", Map.of("id", 0, "sourceFile", "accounts.xlsx",
                "variableValueData", List.of(value(sales, -1, 90, 0, -1)))).andExpect(status().isOk());
        Map<String, Object> changed = value(sales, 0, 101, 0, -1);
        call(OWNER, PUT, model + "/variable/" + sales + "/value/" + first, changed).andExpect(status().isOk());
        call(OWNER, DELETE, model + "/variable/" + sales + "/value/" + ids.get(1).asLong(), null).andExpect(status().isOk());
        Map<String, Object> unsaved = value(sales, 3, 130, 0, -1);
        unsaved.put("sourceFile", "a".repeat(300));
        call(OWNER, POST, model + "/variablevalues", List.of(unsaved)).andExpect(status().isBadRequest());
        // a single result moved to a per-period type loses its value
        long once = createVariable(OWNER, modelId, area, sub, "Once", "", "single_result", "monetary");
        created(OWNER, model + "/variable/" + once + "/value", value(once, 0, 7, 0, -1));
        call(OWNER, PUT, subPath + once, variable("Once", "", "input", "monetary")).andExpect(status().isOk());

        JsonNode values = json(call(OWNER, GET, model + "/metadata", null)).get("variables");
        assertThat(values).filteredOn(v -> v.get("id").asLong() == sales).first().satisfies(v ->
                assertThat(v.get("variableValues")).extracting(vv -> vv.get("period").asInt() + "=" + vv.get("value").asDouble())
                        .containsExactlyInAnyOrder("0=101.0", "1=111.0", "-1=90.0"));
        assertThat(values).filteredOn(v -> v.get("id").asLong() == once).first().satisfies(v -> assertThat(v.get("variableValues")).isEmpty());

        call(OWNER, DELETE, subPath + revenue, null).andExpect(status().isOk());
        call(OWNER, DELETE, subPath + growth, null).andExpect(status().isOk());
    }

    @Test
    void keyParametersGraphsSensitivitiesAndTemplates() throws Exception {
        long templateId = createModel(OWNER, "Template");
        String model = "/api/model/" + templateId;
        long area = createArea(OWNER, templateId, "Income");
        long sub = createSubArea(OWNER, templateId, area, "Revenue", true);
        long segment = createSegment(OWNER, templateId, "North");
        createSegment(OWNER, templateId, "South");
        long sales = createVariable(OWNER, templateId, area, sub, "Sales", "", "input", "monetary");
        long margin = createVariable(OWNER, templateId, area, sub, "Margin", "0.2", "constant", "percent");
        long profit = createVariable(OWNER, templateId, area, sub, "Profit", "Sales*Margin", "formula", "monetary");
        created(OWNER, model + "/variable/" + sales + "/value", value(sales, 1, 100, 0, segment));

        call(OWNER, PUT, model + "/keyparam", Map.of("keyOutput1Id", profit, "keyOutput1Period", 2026,
                "keyParam1Id", margin, "keyParam1Period", 2026)).andExpect(status().isOk());
        call(OWNER, PUT, model + "/keyparam", "{\"keyOutput1Id\": " + profit + ", \"keyOutput1Period\": 2026, \"keyParam1Id\": "
                + margin + ", \"keyParam1Period\": 2026, \"keyParam2Id\": null}").andExpect(status().isOk());
        JsonNode keyParam = json(call(OWNER, GET, model + "/metadata", null)).get("model").get("keyParam");
        assertThat(keyParam.get("keyOutput1Period").asInt()).isEqualTo(2026);
        assertThat(keyParam.get("keyParam1Period").asInt()).isEqualTo(2024);

        Map<String, Object> graph = Map.of("graphName", "Profit", "graphVariable1Id", profit, "graphVariable1Type", "bar",
                "graphVariable1Axis", "primary");
        long graphId = created(OWNER, model + "/graph", graph);
        long spare = created(OWNER, model + "/graph", graph);
        call(OWNER, PUT, model + "/graph/" + graphId, Map.of("graphName", "Profit and sales", "graphVariable1Id", profit,
                "graphVariable2Id", sales, "graphVariable1Axis", "primary", "graphVariable2Axis", "secondary")).andExpect(status().isOk());
        call(OWNER, DELETE, model + "/graph/" + spare, null).andExpect(status().isOk());
        Map<String, Object> sensitivity = sensitivity("Margin and sales", margin, sales, profit, 2024, 2025, 2025, 0.05, 10);
        long sensitivityId = created(OWNER, model + "/sensitivity", sensitivity);
        long spareSensitivity = created(OWNER, model + "/sensitivity", sensitivity);
        call(OWNER, PUT, model + "/sensitivity/" + sensitivityId, sensitivity).andExpect(status().isOk());
        call(OWNER, DELETE, model + "/sensitivity/" + spareSensitivity, null).andExpect(status().isOk());
        String subPath = model + "/area/" + area + "/subarea/" + sub + "/variable/";
        call(OWNER, DELETE, subPath + profit, null).andExpect(status().isBadRequest());
        call(OWNER, DELETE, subPath + margin, null).andExpect(status().isBadRequest());

        JsonNode metadata = json(call(OWNER, GET, model + "/metadata", null));
        assertThat(metadata.get("graphs")).extracting(g -> g.get("graphName").asText()).containsExactly("Profit and sales");
        assertThat(metadata.get("sensitivities")).hasSize(1);

        Map<String, Object> copy = Map.of("name", "Copy", "startYear", 2025, "nbHistoricalPeriod", 3, "nbProjectionPeriod", 5,
                "company", "Acme", "currency", "NOK");
        long withValues = Long.parseLong(call(OWNER, POST, "/api/model?templateId=" + templateId, copy)
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
        JsonNode copied = json(call(OWNER, GET, "/api/model/" + withValues + "/metadata", null).andExpect(status().isOk()));
        long newProfit = copied.get("variables").get(2).get("id").asLong();
        assertThat(newProfit).isNotEqualTo(profit);
        assertThat(copied.get("segments")).extracting(g -> g.get("segmentName").asText()).containsExactly("North", "South");
        assertThat(copied.get("model").get("keyParam").get("keyOutput1Id").asLong()).isEqualTo(newProfit);
        assertThat(copied.get("graphs").get(0).get("graphVariable1Id").asLong()).isEqualTo(newProfit);
        assertThat(copied.get("sensitivities").get(0).get("measurementVariableId").asLong()).isEqualTo(newProfit);
        assertThat(copied.get("variables").get(2).get("evaluatedVariableFormula").asText())
                .isEqualTo("{" + copied.get("variables").get(0).get("id").asLong() + "}*{" + copied.get("variables").get(1).get("id").asLong() + "}");
        JsonNode copiedValue = copied.get("variables").get(0).get("variableValues").get(0);
        assertThat(copiedValue.get("period").asInt()).isEqualTo(0);
        assertThat(copiedValue.get("attachedSegmentId").asLong()).isEqualTo(copied.get("segments").get(0).get("id").asLong());
        JsonNode calculated = json(call(OWNER, GET, "/api/model/" + withValues + "/calculation", null).andExpect(status().isOk()));
        assertThat(calculated.get("variables").get(0).get("projectionValues").get(1).get(0).asDouble()).isEqualTo(100.0);

        long withoutValues = Long.parseLong(call(OWNER, POST, "/api/model?templateId=" + templateId + "&copyVariableValues=false", copy)
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
        assertThat(json(call(OWNER, GET, "/api/model/" + withoutValues + "/metadata", null)).get("variables").get(0).get("variableValues")).isEmpty();
        assertThat(json(call(OWNER, GET, "/api/model/" + withoutValues + "/calculation", null)).get("variables")).hasSize(3);
        call("stranger@example.com", POST, "/api/model?templateId=" + templateId, copy).andExpect(status().isForbidden());
        assertThat(logEntryRepository.findAll()).extracting(e -> e.getAction()).contains("Created graph Profit",
                "Updated graph Profit", "Deleted graph Profit", "Added sensitivity Margin and sales");
    }

    @Test
    void modelUsersAndCypressHelper() throws Exception {
        long modelId = createModel(OWNER, "Shared");
        String model = "/api/model/" + modelId;
        long area = createArea(OWNER, modelId, "Income");
        long sub = createSubArea(OWNER, modelId, area, "Revenue", false);
        createVariable(OWNER, modelId, area, sub, "Sales", "", "input", "monetary");
        call(OWNER, PUT, model + "/role/EDITOR", Map.of("value", "new.editor@example.com")).andExpect(status().isOk());
        call(OWNER, PUT, model + "/role/READER", Map.of("value", "not an email")).andExpect(status().isBadRequest());
        JsonNode users = json(call(OWNER, GET, model + "/users", null).andExpect(status().isOk()));
        assertThat(users).extracting(u -> u.get("email").asText() + ":" + u.get("role").asText())
                .containsExactlyInAnyOrder("owner@example.com:ADMIN", "new.editor@example.com:EDITOR");
        call("new.editor@example.com", PUT, model + "/role/ADMIN", Map.of("value", "new.editor@example.com")).andExpect(status().isForbidden());
        long ownerId = 0;
        long editorId = 0;
        for (JsonNode user : users) {
            if (user.get("role").asText().equals("ADMIN")) ownerId = user.get("id").asLong(); else editorId = user.get("id").asLong();
        }
        call(OWNER, DELETE, model + "/user/" + ownerId, null).andExpect(status().isBadRequest());
        call(OWNER, DELETE, model + "/user/" + editorId, null).andExpect(status().isOk());
        call("new.editor@example.com", GET, model + "/metadata", null).andExpect(status().isForbidden());

        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(printed));
        try {
            call(OWNER, GET, "/api/cypress/" + modelId, null).andExpect(status().isOk());
        } finally {
            System.setOut(out);
        }
        assertThat(printed.toString()).contains("addZone(\"Income\"", "addVariableToAreaSubarea(\"Sales\"");
    }
}
