package app.elvodex.webservice;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Models built from template 626 and the accounts of the Enin stand-in (stubs/enin, started by
 * run.sh), whose made-up companies are in stubs/enin/companies.json.
 */
class EninTest extends ApiTest {
    private static final String USER = "importer@example.com";

    long importCompany(String orgNr, String query) throws Exception {
        Map<String, Object> company = Map.of("company", Map.of("name", "Made-up AS", "org_nr", orgNr, "org_nr_schema", "NO"));
        return Long.parseLong(call(USER, POST, "/api/modelenin?startYear=2024" + query, company).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());
    }

    JsonNode metadata(long modelId) throws Exception {
        return json(call(USER, GET, "/api/model/" + modelId + "/metadata", null).andExpect(status().isOk()));
    }

    /**
     * period -> value of the base scenario
     */
    static Map<Integer, Double> values(JsonNode metadata, String name) {
        Map<Integer, Double> values = new java.util.TreeMap<>();
        for (JsonNode variable : metadata.get("variables")) {
            if (variable.get("variableName").asText().equals(name)) {
                variable.get("variableValues").forEach(v -> values.put(v.get("period").asInt(), v.get("value").asDouble()));
            }
        }
        return values;
    }

    @Test
    void aModelIsBuiltFromTheCompanyAccounts() throws Exception {
        JsonNode model = metadata(importCompany("911111111", ""));
        assertThat(model.get("model").get("companyNumber").asText()).isEqualTo("NO911111111");
        assertThat(model.get("model").get("currency").asText()).isEqualTo("NOKk");
        assertThat(model.get("variables")).hasSize(29);
        // accounts of 2021 to 2023 in thousands
        assertThat(values(model, "Revenue")).isEqualTo(Map.of(-3, 12000.0, -2, 13200.0, -1, 14400.0));
        // -(cost of goods sold 6 600 000) - (inventory change -220 000)
        assertThat(values(model, "COGS").get(-2)).isEqualTo(-6380.0);
        // total receivables 1 540 000 - accounts receivables 1 210 000
        assertThat(values(model, "Other receivables").get(-2)).isEqualTo(330.0);
        JsonNode calculation = json(call(USER, GET, "/api/model/" + model.get("model").get("id").asLong() + "/calculation", null));
        assertThat(calculation.get("variables").get(0).get("historicalValues").get(0).get(2).asDouble()).isEqualTo(14400.0);
    }

    @Test
    void groupFiguresDividersAndMissingYears() throws Exception {
        JsonNode group = metadata(importCompany("911111111", "&doImportGroupFigures=true&unitDivider=1000000&modelName=Nordlys"));
        assertThat(group.get("model").get("name").asText()).isEqualTo("Nordlys (Group)");
        assertThat(group.get("model").get("currency").asText()).isEqualTo("NOKm");
        assertThat(values(group, "Revenue")).isEqualTo(Map.of(-3, 30.0, -2, 33.0, -1, 36.0));
        // the stand-in has the accounts of 2022 and 2023 only
        assertThat(values(metadata(importCompany("922222222", "")), "Revenue")).isEqualTo(Map.of(-2, 5280.0, -1, 5760.0));
    }

    @Test
    void anUnknownCompanyBuildsNoModel() throws Exception {
        int before = json(call(USER, GET, "/api/user/models", null)).get("models").size();
        Map<String, Object> company = Map.of("company", Map.of("name", "Nobody AS", "org_nr", "999999999", "org_nr_schema", "NO"));
        call(USER, POST, "/api/modelenin?startYear=2024", company).andExpect(status().isNotFound());
        assertThat(json(call(USER, GET, "/api/user/models", null)).get("models")).hasSize(before);
    }
}
