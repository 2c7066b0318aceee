/*
 * Checks the generated PowerPoint report and the AI prompt and review endpoints against one small
 * model. buildModel creates the model over the API and stores its id and two variable ids in
 * fields. Each test then either downloads the deck through report and inspects its slides, or
 * calls the variable endpoints. The expected texts follow from the values buildModel seeds: Sales
 * is 100 + 10 × period, and Projected is the previous Sales times 1.1.
 */
package app.elvodex.webservice;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The PowerPoint report and the AI prompt and review, against the OpenAI stand-in (stubs/openai,
 * started by run.sh).
 */
class PresentationTest extends ApiTest {
    private static final String USER = "reporter@example.com";

    long modelId;
    long sales;
    long projected;

    /**
     * Two segments, a graph over periods and one over segments, a sensitivity, key parameters and
     * a value in the positive scenario.
     */
    void buildModel() throws Exception {
        modelId = createModel(USER, "Report");
        String model = "/api/model/" + modelId;
        long area = createArea(USER, modelId, "Income");
        long sub = createSubArea(USER, modelId, area, "Lines", false);
        long segmentSub = createSubArea(USER, modelId, area, "Per segment", true);
        long north = createSegment(USER, modelId, "North");
        long south = createSegment(USER, modelId, "South");
        // Sales and Projected are kept in fields because the graph, key parameters and the prompt
        // test refer to them after this method returns.
        sales = createVariable(USER, modelId, area, sub, "Sales", "", "input", "monetary");
        long uplift = createVariable(USER, modelId, area, sub, "Uplift", "0.1", "constant", "percent");
        projected = createVariable(USER, modelId, area, sub, "Projected", "Sales[t-1]*(1+Uplift)", "formula", "monetary");
        long units = createVariable(USER, modelId, area, segmentSub, "Units", "", "constant", "monetary");
        List<Map<String, Object>> values = new ArrayList<>();
        // Seeds periods -3 to 4, giving Sales values of 70 to 140. Periods before 0 feed
        // Projected's Sales[t-1]; for example, period 0 gives 90 × 1.1 = 99.
        for (int period = -3; period < 5; period++) {
            values.add(value(sales, period, 100 + 10 * period, 0, -1));
        }
        // This is the only entry with 1 as its fourth argument, so it is the single value that the
        // comparison comment counts as differing from the base.
        values.add(value(sales, 0, 200, 1, -1));
        values.add(value(units, null, 10, 0, north));
        values.add(value(units, null, 30, 0, south));
        call(USER, POST, model + "/variablevalues", values).andExpect(status().isOk());
        created(USER, model + "/graph", Map.of("graphName", "Sales and projection", "graphVariable1Id", sales,
                "graphVariable1Type", "bar", "graphVariable2Id", projected, "graphVariable2Type", "line", "graphVariable2Axis", "secondary"));
        created(USER, model + "/graph", Map.of("graphName", "Units by segment", "graphVariable1Id", units, "graphVariable1Type", "bar"));
        created(USER, model + "/sensitivity", sensitivity("Uplift and sales", uplift, sales, projected, 2024, 2024, 2025, 0.1, 10));
        // Period 0 is reported as 2024, so the summary shows Sales at 2024 (100) and Projected at
        // 2025, which is Sales[0] × 1.1 = 110.
        call(USER, PUT, model + "/keyparam", Map.of("keyOutput1Id", projected, "keyOutput1Period", 2025,
                "keyParam1Id", sales, "keyParam1Period", 2024)).andExpect(status().isOk());
    }

    /**
     * The flag sets includeAIComments. The response bytes are parsed into a slide show that the
     * caller must close.
     */
    XMLSlideShow report(boolean aiComments) throws Exception {
        byte[] pptx = call(USER, GET, "/api/model/" + modelId + "/getPresentation?includeAIComments=" + aiComments, null)
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        return new XMLSlideShow(new ByteArrayInputStream(pptx));
    }

    /**
     * Only text shapes are read, so text inside table cells is not returned; the table test reads
     * its cells separately.
     */
    static List<String> texts(XSLFSlide slide) {
        List<String> texts = new ArrayList<>();
        for (XSLFShape shape : slide.getShapes()) {
            if (shape instanceof XSLFTextShape text) texts.add(text.getText());
        }
        return texts;
    }

    @Test
    void theReportHoldsSummaryChartsSensitivitiesComparisonAndTables() throws Exception {
        buildModel();
        try (XMLSlideShow show = report(false)) {
            List<XSLFSlide> slides = show.getSlides();
            // title, summary, 2 graphs, sensitivities, comparison of Projected, 2 sub-area tables
            assertThat(slides).hasSize(8);
            assertThat(slides.get(0).getPlaceholder(0).getText()).isEqualTo("Valuation report for Report - 2024");
            // Placeholder 4 of the summary slide holds the key outputs and key parameters.
            assertThat(slides.get(1).getPlaceholder(4).getText()).contains("Projected : 110.0", "Sales : 100.0");
            assertThat(texts(slides.get(2))).contains("Graph (1/2)", "Sales and projection");
            // The chart is found as a related part of the slide, not as a shape, so the check
            // matches the part's class name.
            assertThat(slides.get(2).getRelations()).anyMatch(part -> part.getClass().getSimpleName().equals("XSLFChart"));
            assertThat(texts(slides.get(4))).contains("Sensitivities (1/1)");
            assertThat(texts(slides.get(5))).contains("Projected", "Comparison of scenarios");
            assertThat(texts(slides.get(6))).contains("Income - Lines");
            // Finds the first table on the Income - Lines slide; orElseThrow fails the test if
            // that slide has no table.
            XSLFTable table = (XSLFTable) slides.get(6).getShapes().stream().filter(s -> s instanceof XSLFTable).findFirst().orElseThrow();
            // Sales, the first variable created in Lines, is expected in the first column of the
            // second row.
            assertThat(table.getCell(1, 0).getText()).isEqualTo("Sales");
        }
    }

    @Test
    void aiCommentsComeFromTheChatService() throws Exception {
        buildModel();
        try (XMLSlideShow show = report(true)) {
            List<XSLFSlide> slides = show.getSlides();
            // Placeholder 3 holds the AI comment. Sales runs from 100 at period 0 to 140 at period
            // 4, which is five periods.
            assertThat(slides.get(2).getPlaceholder(3).getText()).isEqualTo("Sales rises from 100 to 140 over 5 periods.");
            assertThat(slides.get(5).getPlaceholder(3).getText()).isEqualTo("POSITIVE: 1 values differ from the base, in Sales.");
        }
    }

    @Test
    void promptAndReviewOfOneVariable() throws Exception {
        buildModel();
        String variable = "/api/model/" + modelId + "/variable/" + projected;
        JsonNode prompt = json(call(USER, GET, variable + "/aiprompt?prompt=Describe it", null).andExpect(status().isOk()));
        // Projected runs from 99 (90 × 1.1) at period 0 to 143 (130 × 1.1) at period 4.
        assertThat(prompt.get("response").asText()).isEqualTo("Projected rises from 99 to 143 over 5 periods.");
        JsonNode review = json(call(USER, GET, variable + "/review", null).andExpect(status().isOk()));
        assertThat(review.get("variableId").asLong()).isEqualTo(projected);
        // 99 to 143 around a mean of 121: a swing of 36%
        assertThat(review.get("score").asInt()).isEqualTo(2);
        assertThat(review.get("suggestion").asText()).isEqualTo("Smooth the growth of Projected.");

        long otherModel = createModel(USER, "Other");
        // The variable id belongs to the first model, so reviewing it under another model's path
        // must be rejected.
        call(USER, GET, "/api/model/" + otherModel + "/variable/" + projected + "/review", null).andExpect(status().isBadRequest());
    }
}
