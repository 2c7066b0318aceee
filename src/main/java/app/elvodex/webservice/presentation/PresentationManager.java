/*
 * Builds a PowerPoint valuation report with Apache POI from a model and its calculated data. The
 * constructor loads the slide template, or falls back to an empty slide show, and adds the title
 * slide. Each public create method then appends its own slides in the order it is called: graph
 * charts, scenario comparison charts, per-subarea value tables, sensitivity tables and a summary.
 * Graph charts get their series through addVariableToChart, which shares one chart-data object per
 * chart type and a running column offset in the chart's embedded sheet. Optional AI comments send
 * model data through OpenAIHelperFunctions.doRequest, concurrently for graphs and one request per
 * slide for comparisons.
 */
package app.elvodex.webservice.presentation;

import app.elvodex.webservice.helpers.CalculationData;
import app.elvodex.webservice.helpers.exceptions.ResourceException;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.ScenarioComparison;
import app.elvodex.webservice.model.graph.ModelGraph;
import app.elvodex.webservice.model.segment.Segment;
import app.elvodex.webservice.model.segment.SegmentData;
import app.elvodex.webservice.model.sensitivity.SensitivityData;
import app.elvodex.webservice.model.sensitivity.SensitivityResult;
import app.elvodex.webservice.model.variable.Variable;
import app.elvodex.webservice.model.variable.VariableData;
import app.elvodex.webservice.openai.OpenAIHelperFunctions;
import app.elvodex.webservice.openai.OpenAiServiceImplementation;
import app.elvodex.webservice.xlhandler.SCENARIO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.completion.chat.ChatMessageRole;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.sl.usermodel.TableCell;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChart;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xddf.usermodel.text.XDDFTextBody;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFChart;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;
import org.springframework.http.HttpStatus;

/**
 * One instance builds one report: slideShow is created in the constructor and every create method
 * appends to it, so calling a create method twice adds its slides twice rather than replacing
 * them.
 */
public class PresentationManager {
  private static final Logger log = LogManager.getLogger(PresentationManager.class);
  XMLSlideShow slideShow;
  Model model;
  CalculationData calculationData;
  OpenAiServiceImplementation openAiServiceImplementation;
  /**
   * Point size used for chart legends, chart axis labels and every table cell written through
   * addTextToCell.
   */
  final Double FONT_SIZE = 8D;
  /**
   * FULL_WIDTH is the total table width that createTable splits across columns; FIRST_COLUMN is
   * the fixed width of the item-name column, and the remainder is divided evenly among the other
   * columns.
   */
  final Double FULL_WIDTH = 640D;
  final Double FIRST_COLUMN = 120D;

  /**
   * Constructor for PresentationManager.
   * @param model our model
   * @param calculationData the correspong @ {CalculatedData}
   * @param openAiServiceImplementation @{openAiServiceImplementation} to be able to do requests to openAi
   * @throws IOException in case the powerpoint template can't be read
   */
  public PresentationManager(Model model,
                             CalculationData calculationData,
                             OpenAiServiceImplementation openAiServiceImplementation) throws IOException {
    // The template is looked up on the classpath; when it is absent an empty slide show is used,
    // but the code below still reads the first slide master and its TITLE_SLIDE layout from it.
    InputStream templateFile = getClass().getClassLoader()
        .getResourceAsStream("VC_Template.pptx");
    if (templateFile != null) {
      log.debug("Found template");
      slideShow = new XMLSlideShow(templateFile);
    } else {
      log.debug("Didn't find template");
      slideShow = new XMLSlideShow();
    }
    this.model = model;
    this.calculationData = calculationData;
    this.openAiServiceImplementation = openAiServiceImplementation;

    // The title slide is built here, so it is always the first slide and every later create call
    // appends after it.
    var slideMaster = slideShow.getSlideMasters().get(0);
    XSLFSlideLayout titleLayout = slideMaster.getLayout(
        "TITLE_SLIDE");
    XSLFSlide slide = slideShow.createSlide(titleLayout);
    XSLFTextShape placeholder = slide.getPlaceholder(0);
    // Placeholder 0 of the title layout receives, for example, "Valuation report for <model name>
    // - 2024" when the model starts in 2024.
    placeholder.setText(
        "Valuation report for "
            + this.model.getName()
            + " - "
            + this.model.getStartYear());
  }

  /**
   * addVariableToChart will help to add the data for the variable
   * add the data to the appropriate chart base on the dataHashMap
   * @param dataHashMap contains the data differentiated per bar/line chart type
   * @param chart one of the chart
   * @param variableData variable data concerned with the addition
   * @param graphType bar or line
   * @param bottomAxis bottomAxis - category axis of the bottom axis
   * @param valueAxis valueAxis - the value axis
   * @param categoryData the categories of the axis
   * @param colOffset the column offset for the data source
   * @param useSegment boolean to differentiate if we use annual evolution vs segment evolution
   * @return an updated index of column
   */
  private int addVariableToChart(HashMap<String, XDDFChartData> dataHashMap,
                                 XDDFChart chart,
                                 VariableData variableData,
                                 String graphType,
                                 XDDFCategoryAxis bottomAxis,
                                 XDDFValueAxis valueAxis,
                                 XDDFCategoryDataSource categoryData,
                                 int colOffset,
                                 boolean useSegment) {
    // A null variable adds nothing and hands colOffset back unchanged, so callers can pass graph
    // slots whose variable had no calculated data.
    if (variableData != null) {
      // One series per call, except that on a time axis a segment-modelled variable gets the total
      // plus one series per segment; for example 3 segments give 4 series.
      int nbOfSeries = 1;
      if (variableData.modelledAtSegment() && !useSegment) {
        //we add total and each segments
        nbOfSeries += model.getSegments().size();
      }
      boolean ignoreTotal = false;
      XDDFChartData data;
      // Chart data is shared per type through dataHashMap, so all bar variables of one graph go
      // into one bar group and all line variables into one line group; the axes and bar grouping
      // passed in only take effect when that type's data is first created here.
      if (dataHashMap.get(graphType.toLowerCase()) != null) {
        //we already started to add to the same type of chart, so continue

        data = dataHashMap.get(graphType.toLowerCase());
      } else {
        //first of this type, creating
        if (graphType.equals("line")) {
          data = chart.createData(ChartTypes.LINE, bottomAxis, valueAxis);
        } else {
          data = chart.createData(ChartTypes.BAR, bottomAxis, valueAxis);
          ((XDDFBarChartData) data).setBarDirection(BarDirection.COL);
          // Grouping is fixed by the first bar variable of the chart: a single series is
          // clustered, several series are stacked.
          if (nbOfSeries == 1) {
            ((XDDFBarChartData) data).setBarGrouping(BarGrouping.CLUSTERED);
          } else {
            //if multiple stacked, we need to move the overlap to 100 so it's column sized
            ((XDDFBarChartData) data).setBarGrouping(BarGrouping.STACKED);
            ((XDDFBarChartData) data).setOverlap((byte) 100);
          }
        }
        data.setVaryColors(false);
        dataHashMap.put(graphType.toLowerCase(), data);
      }
      // For stacked bars series 0, the total, is skipped, so each bar is built from segment series
      // only; line charts keep the total as their own series.
      int startAt = 0;
      if (nbOfSeries > 1 && graphType.equalsIgnoreCase("bar")) {
        startAt = 1;
      }
      for (int i = startAt; i < nbOfSeries; i++) {
        Double[] values;
        // Projection values are indexed like the series: index 0 is the total and index i the
        // segment at position i - 1. Arrays.copyOf trims the array, or pads it with null, to the
        // number of projection periods.
        if (variableData.projectionValues() != null) {
          try {
            values = Arrays.copyOf(variableData.projectionValues().get(i),
                model.getNbProjectionPeriod(), Double[].class);
          } catch (ArrayStoreException e) {
            // ArrayStoreException arises when an element is not a Double; the series is then drawn
            // as zeros instead of failing the whole report.
            values = new Double[model.getNbProjectionPeriod()];
            Arrays.fill(values, 0d);
          }
        } else {
          // Without projections only a segment-axis graph has data: the single or constant values
          // list, sized to Total plus one entry per segment, with the same padding and zero
          // fallback as above.
          if (useSegment) {
            try {
              values = Arrays.copyOf(variableData.singleOrConstantValue().toArray(),
                  model.getSegments().size() + 1, Double[].class);
            } catch (ArrayStoreException e) {
              values = new Double[model.getSegments().size() + 1];
              Arrays.fill(values, 0d);
            }
          } else {
            // A time-axis graph on a variable without projections cannot be drawn, so the whole
            // request fails with a server error.
            throw new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR,
                "Graph data is not valid for " + variableData.variableName());
          }
        }

        // Each series owns one column of the chart's embedded sheet, rows 1 to values.length,
        // while column 0 holds the categories; for example colOffset 2 with 5 values refers to
        // rows 1 to 5 of the third column.
        String valuesDataRange = chart.formatRange(
            new CellRangeAddress(1,
                values.length,
                colOffset, colOffset));
        XDDFNumericalDataSource<Double> valueData = XDDFDataSourcesFactory.fromArray(
            values, valuesDataRange, colOffset);

        XDDFChartData.Series series = data.addSeries(categoryData, valueData);
        // Series 0 is always named Total and series i the segment at i - 1, matching the index
        // used for the projection values; segment names are only appended when several series
        // exist.
        String segmentName = i == 0 ? "Total"
            : model.getSegments().get(i - 1).getSegmentName();
        String title = nbOfSeries > 1 ? variableData.variableName() + " " + segmentName
            : variableData.variableName();
        // setSheetTitle writes the title into the header cell of the same column, and the series
        // name refers to that cell.
        series.setTitle(title, chart.setSheetTitle(title, colOffset));
        // Advancing colOffset per series stops later series, including those of the next variable,
        // from writing into this column.
        colOffset++;
        if (graphType.equals("bar")) {
          XDDFBarChartData.Series barSeries = (XDDFBarChartData.Series) series;
          // Negative bars keep their fill colour instead of being drawn inverted.
          barSeries.setInvertIfNegative(false);
        }
      }
    }
    // The returned offset is the next free sheet column; createCharts passes it into the call for
    // the next variable.
    return colOffset;
  }

  /**
   * createCharts will add graph slides to the presentation.
   * @param includeAIcomments - will also push the data to the AI and use the return to describe the graph.
   */
  public void createCharts(boolean includeAIcomments) {

    // Every graph slide uses this layout; placeholders 0 to 3 are filled below with the counter,
    // the graph name, the word Description and the AI text.
    var slideMaster = slideShow.getSlideMasters().get(0);
    XSLFSlideLayout titleLayout = slideMaster.getLayout(
        "FIFTY_FIFTY_DIAGRAM");
    // gptComments receives exactly one entry per graph, in graph order, so the drawing loop can
    // look it up by the same index; null marks graphs that sent no request.
    ArrayList<Future<JsonNode>> gptComments = new ArrayList<>();
    boolean allAiRequestsComplete = false;

    if (includeAIcomments) {
      // At most two requests run at the same time; the futures are only read after the pool has
      // finished.
      ExecutorService executorService = Executors.newFixedThreadPool(2);
      try {
        for (ModelGraph graph : model.getGraphs()) {
          // Only variable 1 of a graph is described, and only when its id is positive and the
          // model knows the variable.
          if (graph.getGraphVariable1Id() > 0
              && model.getVariableWithID(graph.getGraphVariable1Id()).isPresent()) {
            Variable variable = model.getVariableWithID(graph.getGraphVariable1Id()).get();
            final ObjectNode returnObject = OpenAIHelperFunctions.prepareSingleVariable(calculationData,
                model,
                variable,
                true);
            String prompt = "You are a financial analyst describing a forecast. Do not list values but comment on their overall development. Please describe the financial development of ";
            // Prompt choice: a segment-modelled single or constant variable is described by its
            // segment composition, any other segment-modelled variable by both development and
            // composition, everything else by its development alone.
            if (variable.isModelledAtSegment() && variable.isSingleOrConstantValue()) {
              //if we have segments by segments, describe the composition
              prompt = "Comment on the segment composition of ";
            } else if (variable.isModelledAtSegment()) {
              //if we have segments value, combintation of both
              prompt = "Using segmentValues and values (do not mention word 'segmentValues'), " +
                  "comment on the development of values and segment composition of ";
            }

            prompt += variable.getVariableName();
            final ChatMessage systemMessage = new ChatMessage(ChatMessageRole.SYSTEM.value(), prompt);
            ChatMessage firstMsg = new ChatMessage(ChatMessageRole.USER.value(),
                returnObject.toPrettyString());

            List<ChatMessage> messages = new ArrayList<>();
            messages.add(systemMessage);
            messages.add(firstMsg);
            // The lambda captures this graph's own message list, so each request sends only its
            // own graph's data.
            Future<JsonNode> request = executorService.submit(
                () -> OpenAIHelperFunctions.doRequest(openAiServiceImplementation, messages, null, null));
            gptComments.add(request);
          } else {
            //keep the comments aligned with the graphs
            gptComments.add(null);
          }
        }
        // shutdown accepts no new tasks, then this thread waits at most one minute for all
        // requests together; on timeout allAiRequestsComplete stays false and no graph gets a
        // comment, although the slides are still created.
        executorService.shutdown();
        allAiRequestsComplete = executorService.awaitTermination(1, TimeUnit.MINUTES);
      } catch (Exception e) {
        // Any failure while building or submitting, including interruption during the wait,
        // cancels the pending requests and fails the report with a bad request error.
        executorService.shutdownNow();
        throw new ResourceException(HttpStatus.BAD_REQUEST,
            "Couldn't fetch comments for presentation");
      }
    }

    // index counts every graph, skipped ones included, so it stays aligned with gptComments and
    // the slide counter; for example, if the first of two graphs has no variables, the only slide
    // reads Graph (2/2).
    int index = 0;
    for (ModelGraph graph : model.getGraphs()) {

      //we make 1 chart for all possible variable for same type (i.e. bar and line)
      HashMap<String, XDDFChartData> dataHashMap = new HashMap<>();
      // A graph whose three variable ids are all zero or negative produces no slide.
      if (graph.getGraphVariable1Id() > 0 || graph.getGraphVariable2Id() > 0 || graph.getGraphVariable3Id() > 0) {

        XSLFSlide slide = slideShow.createSlide(titleLayout);

        XSLFTextShape placeholder = slide.getPlaceholder(0);
        placeholder.setText("Graph (" + (index + 1) + "/" + model.getGraphs().size() + ")");
        placeholder = slide.getPlaceholder(1);
        placeholder.setText(graph.getGraphName());
        placeholder = slide.getPlaceholder(2);
        placeholder.setText("Description");

        // Each slide gets its own chart with its own embedded sheet, so sheet columns restart at 1
        // for every graph.
        XSLFChart chart = slideShow.createChart();
        XDDFChartLegend legend = chart.getOrAddLegend();
        legend.setPosition(LegendPosition.BOTTOM);
        // A new text body with body properties is built so the legend font size can be set to
        // FONT_SIZE.
        XDDFTextBody legendTextBody = new XDDFTextBody(legend);
        legendTextBody.getXmlObject().addNewBodyPr();
        legendTextBody.addNewParagraph().addDefaultRunProperties().setFontSize(FONT_SIZE);
        legend.setTextBody(legendTextBody);


        // The primary axis pair always exists: each axis crosses the other and the value axis
        // crosses at zero.
        XDDFCategoryAxis leftBottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        XDDFCategoryAxis rightBottomAxis = null;
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        XDDFValueAxis rightAxis = null;

        leftBottomAxis.crossAxis(leftAxis);
        leftAxis.crossAxis(leftBottomAxis);
        leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);

        // Ids are compared with Objects.equals, so a graph slot without matching calculated data
        // yields null and addVariableToChart skips it.
        VariableData variableData1 = calculationData.getVariables().stream()
            .filter(v -> Objects.equals(v.id(), graph.getGraphVariable1Id()))
            .findFirst()
            .orElse(null);
        VariableData variableData2 = calculationData.getVariables().stream()
            .filter(v -> Objects.equals(v.id(), graph.getGraphVariable2Id()))
            .findFirst()
            .orElse(null);
        VariableData variableData3 = calculationData.getVariables().stream()
            .filter(v -> Objects.equals(v.id(), graph.getGraphVariable3Id()))
            .findFirst()
            .orElse(null);

        //we only add on the right axis if we are using 2 axis
        if (graph.useTwoAxis()
            && ((variableData1 != null
            && graph.getGraphVariable1Axis().equalsIgnoreCase("secondary"))
            || (variableData2 != null
            && graph.getGraphVariable2Axis().equalsIgnoreCase("secondary"))
            || (variableData3 != null
            && graph.getGraphVariable3Axis().equalsIgnoreCase("secondary")))) {
          // Created only when two axes are on and at least one found variable is marked secondary;
          // crossing at MAX puts this value axis on the right, and its hidden category axis gives
          // it an axis to cross.
          rightAxis = chart.createValueAxis(AxisPosition.RIGHT);
          rightAxis.setCrosses(AxisCrosses.MAX);
          rightAxis.setCrossBetween(AxisCrossBetween.BETWEEN);

          rightBottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
          rightBottomAxis.setVisible(false);
          rightBottomAxis.crossAxis(rightAxis);
          rightAxis.crossAxis(rightBottomAxis);
        }

        String[] categories;
        // On the segment axis the categories are Total followed by each segment name; otherwise
        // there is one per projection year, for example start year 2024 with 3 periods gives 2024,
        // 2025, 2026.
        boolean useSegment = graph.useSegmentAxis();
        if (useSegment) {
          //for segments we need the total columns and one per segment
          String[] segmentsNamesOnly = model.getSegments().stream()
              .map(Segment::getSegmentName)
              .toArray(String[]::new);
          categories = ArrayUtils.addAll(new String[] { "Total" }, segmentsNamesOnly);
        } else {
          //for time axis we only need years
          categories = new String[model.getNbProjectionPeriod()];
          for (int i = 0; i < model.getNbProjectionPeriod(); i++) {
            categories[i] = Integer.toString(model.getStartYear() + i);
          }
        }

        // Categories occupy column 0, rows 1 to the category count, of the embedded sheet; series
        // columns start at 1.
        String categoryDataRange = chart.formatRange(
            new CellRangeAddress(1,
                categories.length,
                0,
                0));
        XDDFCategoryDataSource categoryData = XDDFDataSourcesFactory.fromArray(categories,
            categoryDataRange,
            0);

        XDDFValueAxis plotAxis;
        XDDFCategoryAxis bottomAxis;

        //check if axis is on right
        if (graph.useTwoAxis()
            && graph.getGraphVariable1Axis().equalsIgnoreCase("secondary")
            && rightAxis != null) {
          // A variable goes on the right-hand axes only when two axes are on, it is marked
          // secondary and the right axis was actually created.
          plotAxis = rightAxis;
          bottomAxis = rightBottomAxis;
        } else {
          plotAxis = leftAxis;
          bottomAxis = leftBottomAxis;
        }

        int colOffset = 1;
        colOffset = addVariableToChart(dataHashMap,
            chart,
            variableData1,
            graph.getGraphVariable1Type(),
            bottomAxis,
            plotAxis,
            categoryData,
            colOffset,
            useSegment);
        // In segment mode only variable 1 is drawn; variables 2 and 3 are added only on the time
        // axis.
        if (!useSegment) {
          //check if axis is on right
          if (graph.useTwoAxis()
              && graph.getGraphVariable2Axis().equalsIgnoreCase("secondary")
              && rightAxis != null) {
            plotAxis = rightAxis;
            bottomAxis = rightBottomAxis;
          } else {
            plotAxis = leftAxis;
            bottomAxis = leftBottomAxis;
          }
          colOffset = addVariableToChart(dataHashMap,
              chart,
              variableData2,
              graph.getGraphVariable2Type(),
              bottomAxis,
              plotAxis,
              categoryData,
              colOffset,
              false);

          //check if axis is on right
          if (graph.useTwoAxis()
              && graph.getGraphVariable3Axis().equalsIgnoreCase("secondary")
              && rightAxis != null) {
            plotAxis = rightAxis;
            bottomAxis = rightBottomAxis;
          } else {
            plotAxis = leftAxis;
            bottomAxis = leftBottomAxis;
          }
          // The returned offset is not kept because no further variable follows.
          addVariableToChart(dataHashMap,
              chart,
              variableData3,
              graph.getGraphVariable3Type(),
              bottomAxis,
              plotAxis,
              categoryData,
              colOffset,
              false);
        }

        // Each type's data is plotted once, after all its series are added, with FONT_SIZE applied
        // to its category and value axes first.
        dataHashMap.forEach((key, data) -> {
          data.getCategoryAxis().getOrAddTextProperties().setFontSize(FONT_SIZE);
          data.getValueAxes().forEach(v->v.getOrAddTextProperties().setFontSize(FONT_SIZE));
          chart.plot(data);
        });

        Rectangle chartDimensions = new Rectangle(482600, 1206500,
            4064000, 2286000);

        // The chart is placed on this slide at the fixed rectangle above; the comparison charts
        // use the same rectangle.
        slide.addChart(chart, chartDimensions);

        // The comment is written only when AI was requested, every request finished in time and
        // this graph sent a request; its future is already done at this point, so get does not
        // wait.
        if (includeAIcomments && allAiRequestsComplete && gptComments.get(index) != null) {
          XSLFTextShape textShape = slide.getPlaceholder(3);
          try {
            JsonNode requestReturn = gptComments.get(index).get();
            // The helper's result is read from its response field and written into placeholder 3.
            JsonNode response = requestReturn.get("response");
            textShape.setText(response.asText());
          } catch (InterruptedException | ExecutionException e) {
            // An exception thrown inside a request reaches here as ExecutionException and aborts
            // the report as an unchecked exception.
            throw new RuntimeException(e);
          }
        }
      }
      index++;
    }
  }

  /**
   * getVariableDataArrayFromScenarioComparison will attempt to get the {@link VariableData} Array
   * corresponding to the variableId
   * in the comparison.
   * @param comparison - the comparison where we want to get data from
   * @param variableId - the variable we are looking for
   * @return - the array of VariableData for this variableId or an empty array
   */
  private VariableData[] getVariableDataArrayFromScenarioComparison(ScenarioComparison comparison,
                                                                    Long variableId) {
    // Each inner list of comparisons holds one variable across scenarios; the first non-empty list
    // whose first element has the requested id is chosen, and an unknown id gives a zero-length
    // array so callers can test its length.
    return comparison.comparisons()
        .stream()
        .filter(c -> (!c.isEmpty() && c.get(0).id().equals(variableId)))
        .findFirst()
        .orElse(new ArrayList<>())
        .toArray(new VariableData[0]);
  }

  /**
   * This will create the comparison slides, for the constant values and the comparison of the scenarios.
   * @param comparison dataset to use
   * @param includeAIcomments boolean to incorporate AI comments
   */
  public void createComparison(ScenarioComparison comparison, boolean includeAIcomments) {
    var slideMaster = slideShow.getSlideMasters().get(0);
    XSLFSlideLayout titleLayout = slideMaster.getLayout(
        "FIFTY_FIFTY_DIAGRAM");

    //we get the variables in the period being used
    VariableData[] variable1DataArray = getVariableDataArrayFromScenarioComparison(comparison,
        model.getKeyParam().getKeyOutput1Id());
    VariableData[] variable2DataArray = getVariableDataArrayFromScenarioComparison(comparison,
        model.getKeyParam().getKeyOutput2Id());

    //we get all the variables in the configuration of this model
    VariableData[] inputVariable1 = getVariableDataArrayFromScenarioComparison(comparison,
        model.getKeyParam().getKeyParam1Id());
    VariableData[] inputVariable2 = getVariableDataArrayFromScenarioComparison(comparison,
        model.getKeyParam().getKeyParam2Id());
    VariableData[] inputVariable3 = getVariableDataArrayFromScenarioComparison(comparison,
        model.getKeyParam().getKeyParam3Id());
    VariableData[] inputVariable4 = getVariableDataArrayFromScenarioComparison(comparison,
        model.getKeyParam().getKeyParam4Id());

    // Keys 1 and 2 decide below which key output period is read for the chart values.
    Hashtable<Integer, VariableData[]> comparisons = new Hashtable<>();

    if (variable1DataArray.length > 0) {
      comparisons.put(1, variable1DataArray);
    }
    if (variable2DataArray.length > 0) {
      comparisons.put(2, variable2DataArray);
    }

    Hashtable<Integer, VariableData[]> inputs = new Hashtable<>();

    if (inputVariable1.length > 0) {
      inputs.put(1, inputVariable1);
    }
    if (inputVariable2.length > 0) {
      inputs.put(2, inputVariable2);
    }
    if (inputVariable3.length > 0) {
      inputs.put(3, inputVariable3);
    }
    if (inputVariable4.length > 0) {
      inputs.put(4, inputVariable4);
    }

    // One slide per key output found; the input differences are recomputed for each of these
    // slides.
    comparisons.forEach((index, variableDataArray) -> {
      XSLFSlide slide = slideShow.createSlide(titleLayout);

      // Element 0 is the base scenario; the elements follow the scenario order used for the
      // categories and by SCENARIO.from.
      VariableData variableData = variableDataArray[0];
      // Placeholder 1 takes the variable name and placeholder 2 the heading; placeholder 0 is left
      // as the layout provides it.
      XSLFTextShape placeholder = slide.getPlaceholder(1);
      placeholder.setText(variableData.variableName());
      placeholder = slide.getPlaceholder(2);
      placeholder.setText("Comparison of scenarios");

      XSLFChart chart = slideShow.createChart();

      XDDFCategoryAxis leftBottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
      XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);

      leftBottomAxis.crossAxis(leftAxis);
      leftAxis.crossAxis(leftBottomAxis);
      leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
      leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);


      // Five fixed categories in scenario order, matched to the values by position.
      String[] categories = { SCENARIO.BASE.name(),
          SCENARIO.POSITIVE.name(),
          SCENARIO.NEGATIVE.name(),
          SCENARIO.SYNERGY.name(),
          SCENARIO.TEST.name(),
      };

      String categoryDataRange = chart.formatRange(
          new CellRangeAddress(1,
              categories.length,
              0,
              0));
      XDDFCategoryDataSource categoryData = XDDFDataSourcesFactory.fromArray(categories,
          categoryDataRange,
          0);

      XDDFChartData data = chart.createData(ChartTypes.BAR, leftBottomAxis, leftAxis);
      ((XDDFBarChartData) data).setBarDirection(BarDirection.COL);
      ((XDDFBarChartData) data).setBarGrouping(BarGrouping.CLUSTERED);

      // Key 1 uses the first key output's period, any other key the second key output's period.
      int periodToCheck = index.equals(1) ? model.getKeyParam().getKeyOutput1Period() : model.getKeyParam()
          .getKeyOutput2Period();
      // One bar per scenario entry: its value in that period with 0 as second argument, a missing
      // value being plotted as 0.
      Double[] values = ArrayUtils.toObject(Arrays.stream(variableDataArray)
          .mapToDouble(vd -> Objects.requireNonNullElse(
              vd.getValueInPeriod(periodToCheck, 0), 0d
          ))
          .toArray());

      // Values sit in column 1 beside the categories in column 0, and the single series is titled
      // Comparison 1.
      String valuesDataRange = chart.formatRange(
          new CellRangeAddress(1,
              values.length,
              1,
              1));
      XDDFNumericalDataSource<Double> valueData = XDDFDataSourcesFactory.fromArray(
          values, valuesDataRange, 1);

      XDDFChartData.Series series = data.addSeries(categoryData, valueData);
      series.setTitle("Comparison 1", chart.setSheetTitle("Comparison 1", 1));

      XDDFBarChartData.Series barSeries = (XDDFBarChartData.Series) series;
      barSeries.setInvertIfNegative(false);
      series.setShowLeaderLines(true);
      // Data labels are set on the underlying chart XML of the first series of the first bar
      // chart, which is the series added above: placed outside the bar end and showing only the
      // value, with legend key, category name and series name switched off.
      chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).getDLbls().addNewDLblPos().setVal(STDLblPos.OUT_END);
      chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).getDLbls().addNewShowVal().setVal(true);
      chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).getDLbls().addNewShowLegendKey().setVal(false);
      chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).getDLbls().addNewShowCatName().setVal(false);
      chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).getDLbls().addNewShowSerName().setVal(false);

      chart.plot(data);

      Rectangle chartDimensions = new Rectangle(482600, 1206500,
          4064000, 2286000);

      slide.addChart(chart, chartDimensions);

      ObjectMapper objectMapper = new ObjectMapper();

      // allDifferences maps each non-base scenario name to an array of differing inputs; scenarios
      // with no differences stay as empty arrays in the JSON sent to the AI.
      ObjectNode allDifferences = objectMapper.createObjectNode();
      ArrayNode positiveDifference = objectMapper.createArrayNode();
      ArrayNode negativeDifference = objectMapper.createArrayNode();
      ArrayNode synergiesDifference = objectMapper.createArrayNode();
      ArrayNode testDifference = objectMapper.createArrayNode();

      allDifferences.set(SCENARIO.POSITIVE.name(), positiveDifference);
      allDifferences.set(SCENARIO.NEGATIVE.name(), negativeDifference);
      allDifferences.set(SCENARIO.SYNERGY.name(), synergiesDifference);
      allDifferences.set(SCENARIO.TEST.name(), testDifference);

      inputs.forEach((inputIndex, variableArray) -> {
        if (variableArray.length > 0) {
          // orElseThrow aborts the slide when a key parameter's id is unknown to the model.
          Variable variable = model.getVariableWithID(variableArray[0].id()).orElseThrow();
          // Whether single values or per-year projections are compared is decided by the base
          // scenario entry.
          boolean checkSingleEntryOnly = variableArray[0].isSingleEntry();
          // i starts at 1 because element 0 is the base that every other scenario is measured
          // against; SCENARIO.from(i) names the array that receives the difference.
          for (int i = 1; i < variableArray.length; i++) {
            // For single entries only the first element of each scenario's single or constant
            // values is compared, both converted using the base entry; the node stores the
            // scenario value under the key Value.
            if (checkSingleEntryOnly) {
              //we only have one entry so no projections
              final Double baseScenarioValue =
                  OpenAIHelperFunctions.getDoubleFromObject(
                      Objects.requireNonNull(variableArray[0].singleOrConstantValue()).get(0),
                      variableArray[0]);
              final Double currentScenarioValue =
                  OpenAIHelperFunctions.getDoubleFromObject(
                      Objects.requireNonNull(variableArray[i].singleOrConstantValue()).get(0),
                      variableArray[0]);

              // A difference is recorded when the base is present and the scenario value differs
              // from it, a null scenario value included; a null base is never reported.
              if (baseScenarioValue != null
                  && !baseScenarioValue.equals(currentScenarioValue)) {
                ObjectNode differenceNode = objectMapper.createObjectNode();
                differenceNode.put("Variable", variable.getVariableName());
                differenceNode.put("BaseValue", baseScenarioValue);
                differenceNode.put("Value", currentScenarioValue);
                final ArrayNode scenarioArray =
                    (ArrayNode) allDifferences.get(SCENARIO.from(i).name());
                scenarioArray.add(differenceNode);
              }
            } else {
              // Projection row 0 is compared year by year over the scenario entry's length; for
              // example base 0.05 and POSITIVE 0.07 in the second year add Variable, Year = start
              // year + 1, BaseValue 0.05 and ScenarioValue 0.07 to the POSITIVE array.
              for (int j = 0; j < variableArray[i].projectionValues().get(0).length; j++) {
                final Double baseScenarioValue =
                    OpenAIHelperFunctions.getDoubleFromObject(
                        variableArray[0].projectionValues().get(0)[j],
                        variableArray[0]);
                final Double currentScenarioValue =
                    OpenAIHelperFunctions.getDoubleFromObject(
                        variableArray[i].projectionValues().get(0)[j],
                        variableArray[0]);

                if (baseScenarioValue != null
                    && !baseScenarioValue.equals(currentScenarioValue)) {
                  ObjectNode differenceNode = objectMapper.createObjectNode();
                  differenceNode.put("Variable", variable.getVariableName());
                  differenceNode.put("Year", model.getStartYear() + j);
                  differenceNode.put("BaseValue", baseScenarioValue);
                  differenceNode.put("ScenarioValue", currentScenarioValue);
                  final ArrayNode scenarioArray =
                      (ArrayNode) allDifferences.get(SCENARIO.from(i).name());
                  scenarioArray.add(differenceNode);
                }
              }
            }
          }
        }
      });

      // This request runs synchronously for each slide, with no timeout in this method, unlike the
      // graph comments.
      if (includeAIcomments) {
        String prompt = "Please comment on the differences between the scenarios, "
            + "do not list variables but comment specifically for each scenarios "
            + "having variations";
        final ChatMessage systemMessage =
            new ChatMessage(ChatMessageRole.SYSTEM.value(), prompt);
        ChatMessage firstMsg = new ChatMessage(ChatMessageRole.USER.value(),
            allDifferences.toPrettyString());

        List<ChatMessage> messages = new ArrayList<>();
        messages.add(systemMessage);
        messages.add(firstMsg);
        JsonNode request = OpenAIHelperFunctions.doRequest(openAiServiceImplementation,
            messages,
            null,
            null);
        placeholder = slide.getPlaceholder(3);
        // Placeholder 3 receives the text from the helper's response field.
        placeholder.setText(request.get("response").asText());
      }
    });
  }

  /**
   * addTextToCell convenience method for setting up table cells with basic formatting.
   * @param row current xslf row
   * @param text text to add
   * @param fontSize font size
   * @param textAlign @{@link TextParagraph.TextAlign}
   * @param isTotal boolean set the appropriate cell styling
   * @param isHeader boolean set the appropriate cell styling
   */
  public void addTextToCell(XSLFTableRow row,
                            String text,
                            Double fontSize,
                            TextParagraph.TextAlign textAlign,
                            boolean isTotal,
                            boolean isHeader) {
    // Cells are appended to the end of the row, so callers must add them left to right in column
    // order.
    XSLFTableCell cell = row.addCell();

    XSLFTextRun textRun = cell.setText(text);
    textRun.setFontSize(fontSize);
    XSLFTextParagraph textParagraph = textRun.getParagraph();
    textParagraph.setTextAlign(textAlign);
    // The row height is set again on every call; since every call uses 15, the row ends at 15.
    row.setHeight(15d);
    cell.setBottomInset(1d);
    cell.setTopInset(1d);
    cell.setLeftInset(0d);
    cell.setRightInset(1d);
    cell.setVerticalAlignment(VerticalAlignment.MIDDLE);

    // Totals get a thin black bottom border and bold text, headers a light grey fill and bold
    // text; both flags may apply to the same cell.
    if (isTotal) {
      cell.setBorderWidth(TableCell.BorderEdge.bottom, 0.5);
      cell.setBorderColor(TableCell.BorderEdge.bottom, Color.black);
      textRun.setBold(true);
    }

    if (isHeader) {
      cell.setFillColor(Color.LIGHT_GRAY);
      textRun.setBold(true);
    }
  }


  /**
   * createTable will create a slide with the table of the subarea variable values
   * This is only done for one scenario.
   * @param subAreaId - the subarea we are creating the table for
   * @param scenario - @{@link SCENARIO} the Scenario we currently are in
   * @param slideTitle - the title of the slide we are creating
   */
  public void createTable(Long subAreaId, SCENARIO scenario, String slideTitle) {
    //first we make sure we have variables for this subArea
    long numberOfVariablesInSubArea = calculationData.getVariables().stream()
        .filter(v -> v.variableSubAreaId().equals(subAreaId))
        .count();
    // A subarea without variables adds no slide at all.
    if (numberOfVariablesInSubArea > 0) {
      var slideMaster = slideShow.getSlideMasters().get(0);
      //Might want to adapt for more variables and more period
      XSLFSlideLayout titleLayout = slideMaster.getLayout(
          "FIFTY_FIFTY_DIAGRAM");
      XSLFSlide slide = slideShow.createSlide(titleLayout);

      XSLFTextShape placeholder = slide.getPlaceholder(0);
      placeholder.setText(slideTitle);

      XSLFTable table = slide.createTable();
      // Only the position matters here; column widths are set at the end, once every cell exists.
      table.setAnchor(new Rectangle(38, 98, 100, 600));

      XSLFTableRow firstRow = table.addRow();
      // Header row: Item, Value, then one column per historical year and one per projection year.
      addTextToCell(firstRow, "Item", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
      addTextToCell(firstRow, "Value", FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, true);
      // Historical years precede the start year: with start year 2024 and 2 historical periods the
      // headers read 2022, 2023, followed by the projection years from 2024.
      for (int i = 0; i < model.getNbHistoricalPeriod(); i++) {
        addTextToCell(firstRow,
            String.valueOf(model.getStartYear() - model.getNbHistoricalPeriod() + i),
            FONT_SIZE,
            TextParagraph.TextAlign.RIGHT, false, true);
      }

      for (int i = 0; i < model.getNbProjectionPeriod(); i++) {
        addTextToCell(firstRow,
            String.valueOf(model.getStartYear() + i),
            FONT_SIZE,
            TextParagraph.TextAlign.RIGHT, false, true);
      }

      // Rows follow the order of calculationData's variable list, filtered the same way as the
      // count above.
      calculationData.getVariables().stream()
          .filter(v -> v.variableSubAreaId().equals(subAreaId))
          .forEach(v -> {
            XSLFTableRow row = table.addRow();
            // Any variable type containing total, in any letter case, is styled as a total row.
            boolean isTotal = v.variableType().toLowerCase().contains("total");
            addTextToCell(row, v.variableName(), FONT_SIZE, TextParagraph.TextAlign.LEFT,
                isTotal, false);
            // The Value column is filled only for single-entry variables, reading the entry at the
            // requested scenario's ordinal; other variables get a blank cell.
            if (v.isSingleEntry()) {
              String value = null;
              // Null and empty lists both end in a single space, so every row keeps the same
              // number of cells as the header.
              if (v.singleOrConstantValue() != null) {
                value = !v.singleOrConstantValue().isEmpty()
                          ? OpenAIHelperFunctions.getFormattedValueAsString(
                    v.singleOrConstantValue().get(scenario.ordinal()), v) : null;
              }
              addTextToCell(row,
                  Objects.requireNonNullElse(value, " "),
                  FONT_SIZE,
                  TextParagraph.TextAlign.RIGHT,
                  isTotal,
                  false);
            } else {
              addTextToCell(row, " ", FONT_SIZE, TextParagraph.TextAlign.RIGHT, isTotal, false);
            }
            for (int historicalIndex = 0;
                 historicalIndex < model.getNbHistoricalPeriod();
                 historicalIndex++) {

              String value = null;
              // Historical and projection lists are indexed first by scenario ordinal, then by
              // period.
              if (v.historicalValues() != null) {
                value = !v.historicalValues().isEmpty()
                          ? OpenAIHelperFunctions.getFormattedValueAsString(
                    v.historicalValues().get(scenario.ordinal())[historicalIndex], v) : null;
              }
              addTextToCell(row,
                  Objects.requireNonNullElse(value, " "), FONT_SIZE,
                  TextParagraph.TextAlign.RIGHT, isTotal, false);
            }
            for (int projectionIndex = 0;
                 projectionIndex < model.getNbProjectionPeriod();
                 projectionIndex++) {
              String value = null;
              if (v.projectionValues() != null) {
                value = !v.projectionValues().isEmpty()
                          ? OpenAIHelperFunctions.getFormattedValueAsString(
                    v.projectionValues().get(scenario.ordinal())[projectionIndex], v) : null;
              }
              addTextToCell(row,
                  Objects.requireNonNullElse(value, " "), FONT_SIZE,
                  TextParagraph.TextAlign.RIGHT, isTotal, false);
            }
          });//end of foreach variable
      //set the column width for the table
      table.setColumnWidth(0, FIRST_COLUMN);
      // Example: 2 historical and 3 projection periods give 6 columns after the first, each (640 -
      // 120) / 6 ≈ 86.7 wide, and the loop sets indices 1 to 6.
      int nbOfColumns = 1 + model.getNbHistoricalPeriod() + model.getNbProjectionPeriod();
      double columnWidth = (FULL_WIDTH - FIRST_COLUMN) / nbOfColumns;
      for (int i = 1; i <= nbOfColumns; i++) {
        table.setColumnWidth(i, columnWidth);
      }

    } //end of if numberOfVariablesInSubArea
  } // end of createTable


  /**
   * This creates the sensitivities slides, with up to two sensitivities per slide (one/two approach).
   * The table of each sensitivity is placed under its description placeholder.
   * In-case we have segments, the sensitivity slides are repeated for each segment.
   * @param includeAIcomments - boolean whether to include commants - uneeded for this case
   */
  public void createSensitivities(boolean includeAIcomments) {
    //check if we have sensitivities with segments, add an index for these ones
    //for this we assume the sensitivity value is the same for each segment
    int chunkSize = 2;
    // Segment passes are made only when every measurement variable is modelled at segment. With an
    // empty sensitivity list the start value false is returned, so only the total pass below is
    // made.
    boolean hasSegment = calculationData.getSensitivities().stream()
        .reduce(
            !calculationData.getSensitivities().isEmpty(),
            (result, s)
                -> result && model.getVariableWithID(s.measurementVariableId())
                .orElse(new Variable()).isModelledAtSegment(),
            Boolean::logicalAnd);
    // numberOfSegments is also the last pass index: pass 0 uses the total results and pass n the
    // n-th segment.
    double numberOfSegments = hasSegment ? model.getSegments().size() : 0D;

    // Slides per pass at two sensitivities each: 5 sensitivities give ceil(2.5) = 3.
    double numberOfChunks = Math.ceil((double) calculationData.getSensitivities().size()
        / chunkSize);

    var slideMaster = slideShow.getSlideMasters().get(0);
    //Might want to adapt for more variables and more period
    XSLFSlideLayout titleLayout = slideMaster.getLayout(
        "FIFTY_FIFTY_SUBTITLE_ONLY");

    // Inclusive bound: with 3 segments there are 4 passes, each a full run of sensitivity slides.
    for (int segIndex = 0; segIndex <= numberOfSegments; segIndex++) {
      XSLFSlide slide = slideShow.createSlide(titleLayout);
      // Segment names come from calculationData's segment list, while the pass count comes from
      // the model's segments.
      String segmentTitle = segIndex > 0
                            ? " for segment "
                            + calculationData.getSegments().get(segIndex - 1).segmentName()
                            : "";
      XSLFTextShape placeholder = slide.getPlaceholder(0);
      placeholder.setText("Sensitivities (1/" + (int) numberOfChunks + ")"
          + segmentTitle);
      for (int i = 0; i < calculationData.getSensitivities().size(); i++) {

        //validate we should add a slide
        if (i > 0 && i % chunkSize == 0) {
          // A new slide opens every two sensitivities: i = 2 opens slide ceil(3/2) = 2 and i = 4
          // opens slide 3. Even i then fill placeholder 1 of the current slide and odd i
          // placeholder 2.
          double chunkIndex = Math.ceil((i + 1) / (double) chunkSize);
          slide = slideShow.createSlide(titleLayout);
          placeholder = slide.getPlaceholder(0);
          placeholder.setText("Sensitivities (" + (int) chunkIndex + "/"
              + (int) numberOfChunks + ")"
              + segmentTitle);
        }

        //placeholder 1 or 2 depending on the position on the slide
        int oneTwoIndex = (i % chunkSize) + 1;

        // Sensitivities and their results are read at the same index, so both lists must share one
        // order and the results list must be at least as long.
        SensitivityData sensitivity = calculationData.getSensitivities().get(i);
        SensitivityResult sensitivityResult = calculationData.getSensitivityResults().get(i);
        // A referenced variable missing from calculationData aborts the report with a server
        // error.
        VariableData measurement = calculationData.getVariables().stream()
            .filter(v -> v.id().equals(sensitivity.measurementVariableId()))
            .findFirst()
            .orElseThrow(() -> new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR,
                "Could find sensitivity variable"));
        VariableData variable1 = calculationData.getVariables().stream()
            .filter(v -> v.id().equals(sensitivity.variable1Id()))
            .findFirst()
            .orElseThrow(() -> new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR,
                "Could find sensitivity variable"));
        VariableData variable2 = calculationData.getVariables().stream()
            .filter(v -> v.id().equals(sensitivity.variable2Id()))
            .findFirst()
            .orElseThrow(() -> new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR,
                "Could find sensitivity variable"));

        //make sure we don't segment the sensitivity
        if (hasSegment && !measurement.modelledAtSegment()) {
          // Reached only when hasSegment, derived from the model's variables, disagrees with the
          // calculated data's segment flag for this measurement.
          throw new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR,
              "Error in the use of segment in sensitivities");
        }

        // Table grid: row 0 holds variable 2's name over the result columns, row 1 variable 2's
        // values, then one row per variable 1 value with the name in column 0, the value in column
        // 1 and the results after; 3 by 4 values give 5 rows and 6 columns.
        XSLFTable table = slide.createTable();

        XSLFTableRow row = table.addRow();
        addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
        addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
        addTextToCell(row,
            variable2.variableName(),
            FONT_SIZE,
            TextParagraph.TextAlign.CENTER,
            false,
            true);
        for (int j = 1; j < sensitivityResult.getVariable2Values().length; j++) {
          addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.CENTER, false, true);
        }
        // Merges header columns 2 to 2 + n - 1 so variable 2's name spans every result column, for
        // example 2 to 5 for 4 values.
        row.mergeCells(2, 2 + sensitivityResult.getVariable2Values().length - 1);

        row = table.addRow();
        addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
        addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
        for (int j = 0; j < sensitivityResult.getVariable2Values().length; j++) {
          addTextToCell(row, OpenAIHelperFunctions.getFormattedValueAsString(
              sensitivityResult.getVariable2Values()[j], variable2), FONT_SIZE,
              TextParagraph.TextAlign.RIGHT, false, true);
        }

        for (int j = 0; j < sensitivityResult.getVariable1Values().length; j++) {
          row = table.addRow();
          if (j == 0) {
            addTextToCell(row,
                variable1.variableName(),
                FONT_SIZE,
                TextParagraph.TextAlign.CENTER,
                false,
                true);
          } else {
            addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.CENTER, false, true);
          }
          addTextToCell(row, OpenAIHelperFunctions.getFormattedValueAsString(
              sensitivityResult.getVariable1Values()[j], variable1), FONT_SIZE,
              TextParagraph.TextAlign.RIGHT, false, true);
          for (int k = 0; k < sensitivityResult.getVariable2Values().length; k++) {
            // Results are indexed by pass, then variable 1 index, then variable 2 index; pass 0 is
            // the total.
            String value = OpenAIHelperFunctions.getFormattedValueAsString(
                sensitivityResult.getMyResultArray()[segIndex][j][k],
                measurement);
            addTextToCell(row, value, FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);
          }
        }

        //the table is placed below the description, using the layout placeholder position
        slide.getPlaceholder(oneTwoIndex).setText(sensitivity.description());
        // The table is anchored at the layout placeholder's x position and 45 below its top, with
        // zero size, so its final size comes from the column widths set below.
        Rectangle2D anchor = titleLayout.getPlaceholder(oneTwoIndex).getAnchor();
        table.setAnchor(new Rectangle((int) anchor.getX(),
            (int) anchor.getY() + 45,
            0,
            0));
        // Column 0 of the result rows is merged so variable 1's name spans them, then rotated to
        // read vertically.
        table.mergeCells(2, 2 + sensitivityResult.getVariable1Values().length - 1, 0, 0);

        table.getCell(2, 0).setTextDirection(TextShape.TextDirection.VERTICAL_270);
        table.getCell(2, 0).setVerticalAlignment(VerticalAlignment.MIDDLE);


        table.setColumnWidth(0, 30);
        table.setColumnWidth(1, 40);
        // Result columns share 290 - 40 - 4 = 246 evenly, for example 61.5 each for 4 values,
        // beside the fixed 30 and 40 wide first columns.
        double column_width = (290.0 - 40.0 - 4.0) / (sensitivityResult.getVariable2Values().length);
        for (int l = 0; l < sensitivityResult.getVariable2Values().length; l++) {
          table.setColumnWidth(2 + l, column_width);
        }
      }
    }
  }

  /**
   * Adds one text slide with fixed methodology text and a bulleted list of key outputs and key
   * parameters with their values.
   */
  public void createSummary() {

    var slideMaster = slideShow.getSlideMasters().get(0);
    XSLFSlideLayout titleLayout = slideMaster.getLayout(
        "FIFTY_FIFTY_TEXT");
    XSLFSlide slide = slideShow.createSlide(titleLayout);
    // The two %s fields take the company and the number of projection periods, for example 5 for a
    // five-year projection.
    String templateText = "This report is a valuation report for %s. It is built on a DCF model using a %s "
                  + "years projection period. While the valuation is presented as a single value, it "
                  + "should be read as the mid-point estimate in a range. Refer to sensitivities "
                  + "for more details.";
    String text = String.format(templateText,
        model.getCompany(),
        model.getNbProjectionPeriod());

    // Placeholders 0 to 2 are headings, 3 receives the methodology text and 4 the key assumptions
    // list built below.
    slide.getPlaceholder(0).setText("Disclaimer");
    slide.getPlaceholder(1).setText("Methodology");
    slide.getPlaceholder(2).setText("Key Assumptions");
    slide.getPlaceholder(3).setText(text);

    // Each key id is looked up in the calculated data; a missing one gives null, and its line is
    // then left out of the list.
    VariableData keyOutputVariable1 = calculationData.getVariables().stream()
        .filter(v -> v.id().equals(model.getKeyParam().getKeyOutput1Id()))
        .findFirst().orElse(null);
    VariableData keyOutputVariable2 =  calculationData.getVariables().stream()
        .filter(v -> v.id().equals(model.getKeyParam().getKeyOutput2Id()))
        .findFirst().orElse(null);

    VariableData keyParam1Variable =  calculationData.getVariables().stream()
        .filter(v -> v.id().equals(model.getKeyParam().getKeyParam1Id()))
        .findFirst().orElse(null);
    VariableData keyParam2Variable =  calculationData.getVariables().stream()
        .filter(v -> v.id().equals(model.getKeyParam().getKeyParam2Id()))
        .findFirst().orElse(null);
    VariableData keyParam3Variable =  calculationData.getVariables().stream()
        .filter(v -> v.id().equals(model.getKeyParam().getKeyParam3Id()))
        .findFirst().orElse(null);
    VariableData keyParam4Variable =  calculationData.getVariables().stream()
        .filter(v -> v.id().equals(model.getKeyParam().getKeyParam4Id()))
        .findFirst().orElse(null);

    // Each value is read at its key's configured period with 0 as second argument and formatted
    // for that variable.
    String keyOutputVariable1Value = keyOutputVariable1 != null
              ? OpenAIHelperFunctions.getFormattedValueAsString(
        keyOutputVariable1.getValueInPeriod(model.getKeyParam().getKeyOutput1Period(), 0), keyOutputVariable1)
              : "";
    String keyOutputVariable2Value = keyOutputVariable2 != null
              ? OpenAIHelperFunctions.getFormattedValueAsString(
        keyOutputVariable2.getValueInPeriod(model.getKeyParam().getKeyOutput2Period(), 0), keyOutputVariable2)
              : "";

    String keyParam1VariableValue = keyParam1Variable != null
              ? OpenAIHelperFunctions.getFormattedValueAsString(
        keyParam1Variable.getValueInPeriod(model.getKeyParam().getKeyParam1Period(), 0), keyParam1Variable)
              : "";
    String keyParam2VariableValue = keyParam2Variable != null
              ? OpenAIHelperFunctions.getFormattedValueAsString(
        keyParam2Variable.getValueInPeriod(model.getKeyParam().getKeyParam2Period(), 0), keyParam2Variable)
              : "";
    String keyParam3VariableValue = keyParam3Variable != null
              ? OpenAIHelperFunctions.getFormattedValueAsString(
        keyParam3Variable.getValueInPeriod(model.getKeyParam().getKeyParam3Period(), 0), keyParam3Variable)
              : "";
    String keyParam4VariableValue = keyParam4Variable != null
              ? OpenAIHelperFunctions.getFormattedValueAsString(
        keyParam4Variable.getValueInPeriod(model.getKeyParam().getKeyParam4Period(), 0), keyParam4Variable)
              : "";

    // The first existing paragraph of placeholder 4 receives the intro as an added run rather than
    // replacing its text.
    XSLFTextParagraph textParagraph = slide.getPlaceholder(4).getTextParagraphs().get(0);
    XSLFTextRun textRun = textParagraph.addNewTextRun();

    text = "The key outputs of the model are:";

    textRun.setText(text);

    // All outputs go into one bulleted paragraph, separated by a newline and a space; the second
    // entry has no trailing separator.
    textParagraph = slide.getPlaceholder(4).addNewTextParagraph();

    textParagraph.setBullet(true);
    textParagraph.setIndent(1.0);

    text = keyOutputVariable1 != null ? keyOutputVariable1.variableName()
        + " : " + keyOutputVariable1Value + "\n " : "";
    text += keyOutputVariable2 != null ? keyOutputVariable2.variableName()
        + " : " + keyOutputVariable2Value : "";

    textRun = textParagraph.addNewTextRun();
    textRun.setText(text);

    textParagraph = slide.getPlaceholder(4).addNewTextParagraph();

    textRun = textParagraph.addNewTextRun();
    // Separate paragraph for the heading of the driver list.
    textRun.setText("\n\nThe main value drivers for these values are: ");


    textParagraph = slide.getPlaceholder(4).addNewTextParagraph();

    textParagraph.setBullet(true);
    textParagraph.setIndent(1.0);
    // The four key parameters follow the same pattern in one bulleted paragraph, each missing one
    // contributing nothing.
    text = keyParam1Variable != null ? keyParam1Variable.variableName()
        + " : " + keyParam1VariableValue + "\n " : "";
    text += keyParam2Variable != null ? keyParam2Variable.variableName()
        + " : " + keyParam2VariableValue + "\n " : "";
    text += keyParam3Variable != null ? keyParam3Variable.variableName()
        + " : " + keyParam3VariableValue + "\n " : "";
    text += keyParam4Variable != null ? keyParam4Variable.variableName()
        + " : " + keyParam4VariableValue : "";

    textRun = textParagraph.addNewTextRun();
    textRun.setText(text);
  }

  /**
   * Returns the slide show being built, holding the slides in the order the constructor and the
   * create methods ran.
   */
  public XMLSlideShow getSlideShow() {
    return slideShow;
  }

  public Model getModel() {
    return model;
  }

  public CalculationData getCalculationData() {
    return calculationData;
  }

  public OpenAiServiceImplementation getOpenAiServiceImplementation() {
    return openAiServiceImplementation;
  }

  public Double getFONT_SIZE() {
    return FONT_SIZE;
  }

  public Double getFULL_WIDTH() {
    return FULL_WIDTH;
  }

  public Double getFIRST_COLUMN() {
    return FIRST_COLUMN;
  }
}
