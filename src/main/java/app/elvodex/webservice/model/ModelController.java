/*
 * Exposes the REST endpoints that create, copy, lock, update, export and delete models, and that
 * read their metadata, calculated values and cross-scenario comparisons. A model is created either
 * empty or as a deep copy of a template. In the copy, segments, areas, sub-areas, variables and
 * values are recreated, and the variable ids stored in graphs, sensitivities and key parameters
 * are remapped through an old-to-new id map. Handlers that change data publish an Event and then
 * call events.processEvents so the Events component handles the change. Calculated content comes
 * from spreadsheet instances handed out by XLHandleManager, or from a freshly built XLInstance for
 * comparisons. The Enin endpoint builds on the template path, then fills historical values by
 * evaluating SpEL expressions over company accounts.
 */
package app.elvodex.webservice.model;

import app.elvodex.webservice.EntityService;
import app.elvodex.webservice.enin.EninAPIService;
import app.elvodex.webservice.enin.EninMappingToTemplate;
import app.elvodex.webservice.enin.records.BalanceSheetRecord;
import app.elvodex.webservice.enin.records.CompanyNameRecord;
import app.elvodex.webservice.enin.records.EninCompanyRecord;
import app.elvodex.webservice.enin.records.IncomeStatementRecord;
import app.elvodex.webservice.helpers.CalculationData;
import app.elvodex.webservice.helpers.FormulaEvaluator;
import app.elvodex.webservice.helpers.exceptions.ResourceException;
import app.elvodex.webservice.model.area.Area;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.Events;
import app.elvodex.webservice.model.graph.ModelGraph;
import app.elvodex.webservice.model.segment.Segment;
import app.elvodex.webservice.model.sensitivity.Sensitivity;
import app.elvodex.webservice.model.subarea.SubArea;
import app.elvodex.webservice.model.variable.Variable;
import app.elvodex.webservice.model.variable.VariableData;
import app.elvodex.webservice.model.variable.VariableRepository;
import app.elvodex.webservice.model.variablevalue.VariableValue;
import app.elvodex.webservice.openai.OpenAiServiceImplementation;
import app.elvodex.webservice.presentation.PresentationManager;
import app.elvodex.webservice.user.User;
import app.elvodex.webservice.user.UserRepository;
import app.elvodex.webservice.xlhandler.POICalcDocument;
import app.elvodex.webservice.xlhandler.SCENARIO;
import app.elvodex.webservice.xlhandler.ScenarioDataProvider;
import app.elvodex.webservice.xlhandler.XLHandleManager;
import app.elvodex.webservice.xlhandler.XLInstance;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.validation.Valid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Transactional
public class ModelController {

    private static final Logger log = LogManager.getLogger(ModelController.class);
    /**
     * Name of the path variable that carries the model id; the handlers bind it straight to a
     * Model parameter, so the id in the URL is resolved to an entity before the method body runs.
     */
    public static final String MODEL_ID = "modelId";
    public static final String MODEL_ID_DESCRIPTION = "The id of the model to be amended or deleted";
    private final ModelRepository modelRepository;

    private final VariableRepository variableRepository;
    private final XLHandleManager xlHandleManager;
    private final EntityService entityService;
    private final UserRepository userRepository;
    private final Events events;
    private final EninAPIService eninAPIService;
    private final OpenAiServiceImplementation openAiServiceImplementation;


    /**
     * Every collaborator arrives through constructor injection into a final field, so the
     * controller has no mutable fields and handlers share only these services.
     */
    public ModelController(ModelRepository modelRepository, VariableRepository variableRepository,
                           XLHandleManager xlHandleManager, EntityService entityService, UserRepository userRepository, Events events, EninAPIService eninAPIService, OpenAiServiceImplementation openAiServiceImplementation) {
        this.modelRepository = modelRepository;
        this.variableRepository = variableRepository;
        this.xlHandleManager = xlHandleManager;
        this.entityService = entityService;
        this.userRepository = userRepository;
        this.events = events;
        this.eninAPIService = eninAPIService;
        this.openAiServiceImplementation = openAiServiceImplementation;
    }

    /**
     * Hidden from the API docs. Walks the model in nesting order and writes one Java-like
     * statement per segment, area, sub-area, variable and variable value to standard output,
     * forming a script of addSegment, addZone, addSubZone and addVariableToAreaSubarea calls that
     * mirrors the model's structure.
     */
    @Operation(summary = "This method is used to run tests", hidden = true)
    @GetMapping("/api/cypress/{modelId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
    public ResponseEntity<List<String>> cypress(@PathVariable("modelId") Model model) {
        List<String> cypressCommands = new ArrayList<>();

        System.out.println("Long zoneId, subZoneId, variableId;");
        // Each segment gets a local named after its id, e.g. segment 5 prints Long segment5 = ...,
        // and the value lines refer to that name when a value is attached to a segment.
        model.getSegments().forEach(segment -> System.out.println("Long segment" + segment.getId() + " = addSegment(\"" + segment.getSegmentName() + "\", \"" + segment.getSegmentCurrency() + "\");"));
        model.getAreas().forEach((area) -> {
            System.out.println("zoneId = addZone(\"" + area.getAreaName() + "\", \"" + area.getAreaDescription() + "\");");
            area.getSubAreas().forEach(subArea -> {
                System.out.println("subZoneId = addSubZone(\"" + subArea.getSubAreaName() + "\", \"" + subArea.getSubAreaDescription() + "\", zoneId, " + subArea.isModelledAtSegment() + ");");
                // Variables are matched to the current sub-area by sub-area id, so the zoneId and
                // subZoneId printed just above are the ones in scope for each variable line.
                model.getVariables().stream().filter(variable -> variable.getVariableSubAreaId() == subArea.getId()).forEach(variable -> {
                    System.out.println("variableId = addVariableToAreaSubarea(\"" + variable.getVariableName() + "\", \"" + variable.getVariableFormula() + "\", \"" + variable.getVariableType() + "\", \"" + variable.getVariableFormat() + "\",zoneId,subZoneId);");
                    // A value without a period prints -1, a value without a segment prints null,
                    // and the value gets an f suffix; e.g. period 2, value 1.5, scenario 0,
                    // segment 5 prints new VariableValueData(-1, 2, 1.5f, null,0, segment5),
                    // variableId);
                    variable.getVariableValues().forEach(variableValue -> System.out.println("super.createVariableValue(new VariableValueData(-1, " + (variableValue.getPeriod() != null ? variableValue.getPeriod() : "-1") + ", " + variableValue.getValue() + "f, null," + variableValue.getScenarioNumber() + ", " + (variableValue.getAttachedSegment() != null ? "segment" + variableValue.getAttachedSegment().getId() : null) + ")" + ", variableId);"));
                });
            });
        });
        return ResponseEntity.ok(cypressCommands);
    }

    /**
     * Creates a model from the fixed template, copying its structure but not its values, and then
     * fills the mapped historical variables from the company's accounts. From the request it uses
     * only the name, start year, company name and number, the currency label and the group flag;
     * the response body is the new model's id.
     */
    @Operation(summary = "Create a new model from Enin company data",
               description = "Use this entrypoint to bootstrap a model from EninData",
               responses = {
                       @ApiResponse(responseCode = "201", description = "the id of the created model"),
                       @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                       @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                       @ApiResponse(responseCode = "500", description = "Server error")
               }
    )
    @PostMapping(value = "/api/modelenin")
    public ResponseEntity<Long> createModelFromEnin(@Parameter(description = "a JSON object containing the company details")
                                              @RequestBody @Valid CompanyNameRecord companyNameRecord,
                                              @Parameter(description = "the start year for the model")  @RequestParam(required = true) Integer startYear,
                                              @Parameter(description = "A name for the created model") @RequestParam(required = false, defaultValue = "Valuation model") String modelName,
                                              @Parameter(description = "Boolean that indicates whether to import group figures")   @RequestParam(required = false, defaultValue = "false") boolean doImportGroupFigures,
                                              @Parameter(description = "Indicates the unitDivider")  @RequestParam(required = false, defaultValue = "1000") Integer unitDivider,
                                              Principal principal)   {

        // The currency label follows the divider: 1000000 gives NOKm, 1000000000 gives NOKb, and
        // any other value, including the default 1000, gives NOKk; the same divider later scales
        // every imported figure.
        String currency = switch(unitDivider) {
            case 1000000 -> "NOKm";
            case 1000000000 -> "NOKb";
            default -> "NOKk";
        };
        // In group mode the name gets a suffix unless it already contains group or konsern. The
        // check is case-sensitive, so the default Valuation model becomes Valuation model (Group),
        // and a name containing Group with a capital G still gets the suffix.
        if(doImportGroupFigures && !(modelName.contains("group") || modelName.contains("konsern")))
            modelName += " (Group)";
        // The company number is the schema prefix and the organisation number joined as strings;
        // updateModelWithEninData later sends this value to the Enin service.
        ModelData modelData = new ModelData(-1L, modelName, startYear,
                3, 10, companyNameRecord.company().name(), companyNameRecord.company().org_nr_schema() + companyNameRecord.company().org_nr(), currency,
                "template", false, false, null);
        // Goes through addModel with copyVariableValues false, so the model receives the
        // template's segments, areas, sub-areas, variables, graphs, sensitivities and key
        // parameters but none of its stored values; an unknown template yields a bad-request
        // response whose body is null.
        Long modelId = addModel(modelData, 626L, false ,principal).getBody(); // The id of the template model
        assert modelId != null;
        // Loads a reference to the created model by id for the Enin update.
        Model model = modelRepository.getReferenceById(modelId);
        // Historical values are replaced before the id is returned; the response is 200 with the
        // id as body.
        updateModelWithEninData(model, unitDivider, doImportGroupFigures, principal);
        return ResponseEntity.ok(modelId);
    }

    /**
     * Overwrites the historical values of each variable named in the Enin mapping. Each mapping
     * entry pairs a variable name with a SpEL expression over #eisr (income statement) and #ebsr
     * (balance sheet). For every historical period, the two records for the matching accounting
     * year are bound and the expression is evaluated. Created values are published as events one
     * at a time and processed together at the end.
     */
    private void updateModelWithEninData(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true) @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model,
            Integer unitDivider, Boolean doImportGroupFigures, Principal principal) {
        // Fetched once per call, with the group flag passed through; it holds the arrays of yearly
        // income statement and balance sheet records searched below.
        EninCompanyRecord eninCompanyRecord = eninAPIService.getCompanyRecord(model.getCompanyNumber(), doImportGroupFigures);
        log.info(model.getCompanyNumber());
        EninMappingToTemplate.getMappingMap().forEach((key,value)-> {
            log.info("Checking value " + value + " for key " + key);
            // Only the first variable with exactly this name is updated; a mapping key with no
            // such variable is skipped without error.
            Optional<Variable> variable = model.getVariables().stream().filter(v -> v.getVariableName().equals(key)).findFirst();
            if(variable.isPresent()) {
                log.info("Found " + variable.get().getVariableName());

                // All existing values of the variable are dropped before any year is looked up,
                // whatever their scenario or period, so a variable whose years have no records
                // ends up with no values at all.
                variable.get().getVariableValues().clear();
                // Periods run from -nbHistoricalPeriod up to -1; with start year 2024 and three
                // historical periods, i = -3, -2, -1 map to accounting years 2021, 2022 and 2023.
                for(int i = -model.getNbHistoricalPeriod(); i<0; i++) {
                    Integer accounting_year = model.getStartYear() + i;
                    final Integer index = i;
                    Optional<IncomeStatementRecord> eisr = Arrays.stream(eninCompanyRecord.incomeStatementRecords())
                            .filter(r -> r.accounting_year().equals(accounting_year)).findFirst();
                    Optional<BalanceSheetRecord> ebsr = Arrays.stream(eninCompanyRecord.balanceSheetRecords())
                            .filter(r -> r.accounting_year().equals(accounting_year)).findFirst();
                    // The records are exposed as SpEL variables, so mapping expressions refer to
                    // them as #eisr and #ebsr.
                    EvaluationContext context = new StandardEvaluationContext();
                    eisr.ifPresent(incomeStatementRecord -> context.setVariable("eisr", incomeStatementRecord));
                    ebsr.ifPresent(balanceSheetRecord -> context.setVariable("ebsr", balanceSheetRecord));
                    // A year is imported only when both statements exist for it, even if the
                    // expression reads only one of them.
                    if(eisr.isPresent() && ebsr.isPresent()) {
                        // The expression is parsed again for every period and coerced to Float; a
                        // null result creates no value for that year.
                        Float eninValue = new SpelExpressionParser().parseExpression(value).getValue(context, Float.class);
                        log.debug(eninValue);
                        if(eninValue != null) {
                            VariableValue vv = new VariableValue();
                            vv.setAttachedVariable(variable.get());
                            // Raw figures are divided by the divider, e.g. 2,500,000 with the
                            // default 1000 is stored as 2500, matching the NOKk label.
                            vv.setValue(eninValue / unitDivider);
                            // The loop counter is also the stored period, so accounting year
                            // startYear + i lands on period i, always in scenario 0.
                            vv.setPeriod(index);
                            vv.setScenarioNumber(0);
                            vv.setEditor(principal.getName());
                            vv.setSourceFile("Enin API");
                            variable.get().getVariableValues().add(vv);
                            // Each new value is announced as created on this model so the Events
                            // component can react to it.
                            Event<VariableValue> event = Event.created(this, vv, principal, VariableValue.class, model);
                            events.publishCustomEvent(event);
                        }
                    }
                }
            }});
        // Events published for all mapped variables are processed in a single call after the loop.
        events.processEvents(principal);
    }


    /**
     * Creates a model either empty or as a copy of a template. The template path persists the
     * model first, copies its structure, remaps variable ids in graphs, sensitivities and key
     * parameters, computes evaluated formulas, then processes the queued events and saves the
     * model. The response is 201 with the new id, or 400 when creation yields nothing or the
     * template id is unknown.
     */
    @Operation(summary = "Add a new model",
               description = "Use this entrypoint to add a new model or replicate an existing one using the template id paramater",
               responses = {
                       @ApiResponse(responseCode = "201", description = "the id of the created model"),
                       @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                       @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                       @ApiResponse(responseCode = "500", description = "Server error")
               }
    )
    @PostMapping(value = "/api/model")
    @PreAuthorize("authentication.principal.hasAccessToTemplate(#templateId)")
    public ResponseEntity<Long> addModel(@Parameter(description = "a JSON object containing the model data")
                                              @RequestBody @Valid ModelData modelData,
                                              @Parameter(description = "the id of the template model") @RequestParam(required = false, defaultValue = "-1") Long templateId,
                                              @Parameter(description = "A boolean indicating whether to copy existing values from template model")  @RequestParam(required = false, defaultValue = "true") boolean copyVariableValues,
                                              Principal principal) {
        // The new model starts from the request data plus a blank key parameter set; the template
        // branch replaces that set with a copy.
        Model newModel = new Model(modelData);
        newModel.setKeyParam(new KeyParam());
        //Simply create a new model with no link to a template model
        if (Objects.equals(templateId, -1L)) {
            // No template model, just create an empty model with data
            return entityService.safeCreate(Model.class, newModel).map(model -> {
                // safeCreate yields an Optional, and an empty one falls through to the 400
                // response; otherwise the created event is published and processed at once, since
                // nothing else follows on this path.
                Event<Model> modelEvent = Event.created(this, model, principal, Model.class, model);
                events.publishCustomEvent(modelEvent);
                events.processEvents(principal);
                return new ResponseEntity<>(model.getId(), HttpStatus.CREATED);
            }).orElse(ResponseEntity.badRequest().build());
        }
        // An unknown template id gives 400 with no body.
        return modelRepository.findById(templateId).map(templateModel -> {
            // Create a new key parameter set by referencing the new model
            KeyParam keyParam = new KeyParam();
            // The copied key parameters still hold template variable ids until replaceIds runs
            // after the id map is built.
            keyParam.copyFromExisting(templateModel.getKeyParam(), newModel);
            newModel.setKeyParam(keyParam);
            newModel.setTemplateId(templateId);
            newModel.setSimpleModel(templateModel.getSimpleModel());
            // Create a valid model for dependencies
            Model createdModel = entityService.create(Model.class, newModel);
            Event<Model> modelEvent = Event.created(this, createdModel, principal, Model.class, createdModel);
            // The created event is only published here; it is processed by processEvents after
            // copying and formula setup.
            events.publishCustomEvent(modelEvent);
            // Copy variables, areas and subareas in the new model
            copyAreasAndSubAreasSegmentsAndVariableValues(createdModel, templateModel, copyVariableValues);
            // Map the old variable Ids to the new ones
            Map<Long,Long> idMap = createdModel.getVariables().stream().distinct().collect(Collectors.toMap(Variable::getOriginalId, Variable::getId));
            // Copy graphs
            copyGraphs(createdModel, templateModel, idMap);
            // Copy sensitivities
            copySensitivities(createdModel, templateModel, idMap);
            // Update key param from template
            keyParam.replaceIds(idMap);
            // Formulas are evaluated only after every variable exists and the ids are remapped,
            // and this step also saves the variables.
            initiateFormulas(createdModel);
            events.processEvents(principal);
            // The final update saves newModel with its remapped key parameters and returns the
            // saved id.
            return new ResponseEntity<>(entityService.update(Model.class, newModel).getId(), HttpStatus.CREATED);
        }).orElse(ResponseEntity.badRequest().build());
    }

    /**
     * Sets the locked flag and publishes it as a light update; only model admins pass the guard.
     */
    @Operation(summary = "Lock a model for changes",
               responses = {
                       @ApiResponse(responseCode = "200", description = "Successfull operation"),
                       @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                       @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                       @ApiResponse(responseCode = "500", description = "Server error")
               }
    )
    @PatchMapping("/api/model/{modelId}/lock")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'ADMIN')")
    public ResponseEntity<String> lockModel(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                                @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model,
                                            Principal principal) {
        model.setLocked(true);
        Event<Model> event = Event.lightUpdated(this,model, principal, Model.class, model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
       return ResponseEntity.ok().build();
    }

    /**
     * Clears the locked flag. Access is decided by canUnlock rather than the plain admin role
     * check used for locking, and the change is published as a light update, as in lockModel.
     */
    @Operation(summary = "Unlock a model for changes",
               responses = {
                    @ApiResponse(responseCode = "200", description = "Successfull operation"),
                    @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                    @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                    @ApiResponse(responseCode = "500", description = "Server error")
               }
    )
    @PatchMapping("/api/model/{modelId}/unlock")
    @PreAuthorize("authentication.principal.canUnlock(#model,'ADMIN')")
    public ResponseEntity<String> unlockModel(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                                @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model,
                                            Principal principal) {
        model.setLocked(false);
        Event<Model> event = Event.lightUpdated(this,model, principal, Model.class, model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
       return ResponseEntity.ok().build();
    }

    /**
     * Applies only simpleModel, currency, name, company, company number, locked and includeYTD
     * from the body; any other ModelData field leaves the stored model unchanged.
     */
    @Operation(summary = "Update a model",
               description = "Use this entrypoint to update an existing model",
               responses = {
                       @ApiResponse(responseCode = "200", description = "Successfull operation"),
                       @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                       @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                       @ApiResponse(responseCode = "500", description = "Server error")
               }
    )
    @PutMapping("/api/model/{modelId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'ADMIN')")
    public ResponseEntity<String> updateModel(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                                  @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model,
                                              @RequestBody @Valid ModelData modelData, Principal principal) {
        // Snapshots the current state into a detached copy before any setter runs, so the updated
        // event carries both the old and the new values.
        Model oldModel = new Model(model.asData());
        model.setSimpleModel(modelData.simpleModel());
        model.setCurrency(modelData.currency());
        model.setName(modelData.name());
        model.setCompany(modelData.company());
        model.setCompanyNumber(modelData.companyNumber());
        model.setLocked(modelData.locked());
        model.setIncludeYTD(modelData.includeYTD());
        Event<Model> event = Event.updated(this, oldModel, model, principal, Model.class, model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
        return ResponseEntity.ok().build();
    }

    /**
     * Copies each template sensitivity onto the new model and rewrites its two input variable ids
     * and its measurement variable id through idMap. For example, a template sensitivity on
     * variable 42 points to 97 when the copy of 42 was saved as 97. A non-null id with no entry in
     * the map becomes null.
     */
    private void copySensitivities(Model newModel, Model templateModel, Map<Long, Long> idMap) {
        templateModel.getSensitivities().forEach(sensitivity -> {
            // Copy the sensitivity in new model
            Sensitivity newSensitivity = new Sensitivity(sensitivity);
            newSensitivity.setAttachedModel(newModel);
            // Clearing the id makes the copy persist as a new row instead of targeting the
            // template's sensitivity.
            newSensitivity.setId(null);
            if (sensitivity.getSensitivityVariable1Id() != null) newSensitivity.setSensitivityVariable1Id(idMap.get(sensitivity.getSensitivityVariable1Id()));
            if (sensitivity.getSensitivityVariable2Id() != null) newSensitivity.setSensitivityVariable2Id(idMap.get(sensitivity.getSensitivityVariable2Id()));
            if (sensitivity.getSensitivityMeasurementVariableId() != null) newSensitivity.setSensitivityMeasurementVariableId(idMap.get(sensitivity.getSensitivityMeasurementVariableId()));
            entityService.create(Sensitivity.class, newSensitivity);
        });
    }

    /**
     * Copies each template graph onto the new model and remaps its three variable ids through
     * idMap in the same way as sensitivities; null ids stay null, and ids with no entry in the map
     * become null.
     */
    private void copyGraphs(Model newModel, Model templateModel, Map<Long, Long> idMap) {
        // For each graph in the template model, copy it to the new model
        templateModel.getGraphs().forEach(modelGraph -> {
            ModelGraph newModelGraph = new ModelGraph(modelGraph);
            newModelGraph.setAttachedModel(newModel);
            if (modelGraph.getGraphVariable1Id() != null) newModelGraph.setGraphVariable1Id(idMap.get(modelGraph.getGraphVariable1Id()));
            if (modelGraph.getGraphVariable2Id() != null) newModelGraph.setGraphVariable2Id(idMap.get(modelGraph.getGraphVariable2Id()));
            if (modelGraph.getGraphVariable3Id() != null) newModelGraph.setGraphVariable3Id(idMap.get(modelGraph.getGraphVariable3Id()));
            entityService.create(ModelGraph.class, newModelGraph);
        });
    }

    /**
     * Copies segments first so that segment-attached values can be redirected, then copies each
     * area with its sub-areas and variables, and their values when copyVariableValues is true.
     */
    private void copyAreasAndSubAreasSegmentsAndVariableValues(Model newModel, Model templateModel, boolean copyVariableValues) {
        // Keyed by template segment id and holding the newly created segment, so copied values can
        // point at the matching new segment.
        Map<Long,Segment> oldIdToNewSegmentId = new HashMap<>();
        // Copy all the segments in the new model
        templateModel.getSegments().forEach(segment -> {
            Segment segmentCopy = new Segment(segment.asData(), newModel);
            Segment createdSegment = entityService.create(Segment.class, segmentCopy);
            // The created segment is added to the new model's own collection, so the in-memory
            // model reflects the copy without a reload.
            newModel.getSegments().add(createdSegment);
            oldIdToNewSegmentId.put(segment.getId(), createdSegment);
        });


        // Copy all the areas, subareas and variables in the new model
        for (Area area : templateModel.getAreas()) {
            Area areaCopy = new Area(newModel, area.getAreaName(), area.getAreaDescription(), area.getAreaOrder());
            // The area is added to the model before it is persisted; the persisted instance
            // returned by create becomes the parent of the copied sub-areas.
            newModel.getAreas().add(areaCopy);
            areaCopy = entityService.create(Area.class, areaCopy);
            copySubAreasAndVariableValues(area, areaCopy, templateModel, newModel, oldIdToNewSegmentId, copyVariableValues);
        }

    }

    /**
     * For each sub-area of the template area, persists a copy under the new area and copies each
     * template variable belonging to that sub-area. The template variable id is recorded as
     * originalId, which addModel uses to build its id map.
     */
    private void copySubAreasAndVariableValues(Area originalArea, Area areaCopy, Model templateModel, Model newModel, Map<Long, Segment> oldIdToNewSegmentId, boolean copyVariableValues) {
        for (SubArea subArea : originalArea.getSubAreas()) {
            SubArea subAreaCopy = new SubArea(subArea);
            subAreaCopy.setAttachedArea(areaCopy);
            subAreaCopy = entityService.create(SubArea.class, subAreaCopy);
            for (Variable variable : templateModel.getVariables()) {
                // Membership is tested by object identity against the template sub-area, so only
                // variables whose sub-area reference is this exact instance are copied; the whole
                // variable list is scanned once per sub-area.
                if (variable.getVariableSubArea() == subArea) {
                    Variable variableCopy = new Variable(variable, subAreaCopy);
                    variableCopy.setOriginalId(variable.getId());
                    Variable createdVariable = entityService.create(Variable.class, variableCopy);
                    newModel.getVariables().add(createdVariable);
                    AtomicInteger periodOffset = new AtomicInteger(0);
                    // The offset converts template periods to the new start year: template start
                    // 2023 and new start 2025 give -2, so template period 0 (year 2023) becomes
                    // period -2 in the new model.
                    if (!Objects.equals(newModel.getStartYear(), templateModel.getStartYear())) {
                        periodOffset.set(templateModel.getStartYear() - newModel.getStartYear());
                    }
                    // If we copy variable values, we need to copy them to the new model
                    if (copyVariableValues) {
                        copyVariableValues(newModel, oldIdToNewSegmentId, variable, variableCopy, createdVariable, periodOffset);
                    }
                }
            }
        }
    }

    /**
     * Copies each stored value of one template variable. Its period is shifted by the offset,
     * values that fall outside the new model's period range are dropped, and attached segments are
     * redirected through the segment map.
     */
    private void copyVariableValues(Model newModel, Map<Long, Segment> oldIdToNewSegmentId, Variable variable, Variable variableCopy, final Variable createdVariable, AtomicInteger periodOffset) {
        variable.getVariableValues().forEach(variableValue -> {
            VariableValue copy = new VariableValue(variableValue.asData(), variableCopy);
            // If the period is null, we don't want to change it , otherwise we need to adjust it based on the new model start year
            Integer newPeriod = copy.getPeriod() != null ? copy.getPeriod() + periodOffset.get() : null;
            // Null periods are always kept; any other period must lie in [-nbHistoricalPeriod,
            // nbProjectionPeriod). With 3 historical and 10 projection periods, shifted periods -3
            // to 9 are kept, while -4 or 10 are dropped.
            if (newPeriod == null || newPeriod >= -newModel.getNbHistoricalPeriod() && newPeriod < newModel.getNbProjectionPeriod()) {
                copy.setPeriod(newPeriod);
                if (variableValue.getAttachedSegment() != null) {
                    // A segment id missing from the map leaves the copied value with no segment.
                    copy.setAttachedSegment(oldIdToNewSegmentId.get(variableValue.getAttachedSegment().getId()));
                }

                VariableValue createdVariableValue = entityService.create(VariableValue.class, copy);
                // The stored copy is added to the created variable's list, so later steps in the
                // same request see the values.
                createdVariable.getVariableValues().add(createdVariableValue);
            }
        });
    }

    /**
     * Fills in evaluated formulas after copying. Constant variables keep an existing evaluated
     * formula and get one only when it is null; non-constant variables follow the inline rule
     * below. Every variable of the model is then saved in one batch, whether or not it changed.
     */
    public void initiateFormulas(Model model) {
        for (Variable variable : model.getVariables()) {
            if(!variable.getVariableType().equals(Variable.CONSTANT)) {
                // Re evaluate formula when it is missing or for non-input variables without dependencies
                if(variable.getEvaluatedVariableFormula() == null ||
                        (variable.getVariableDependencies().isEmpty() && !variable.getVariableType().equals(XLInstance.INPUT))) {
                    variable.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(variable));
                }
            }
            else if(variable.getEvaluatedVariableFormula() == null)
                variable.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(variable));

        }
        variableRepository.saveAll(model.getVariables());
    }

    /**
     * Removes each user's role on the model and saves that user, then publishes and processes the
     * deleted event, and only after that deletes the model. This order lets event handlers run
     * while the model still exists, with no user role still pointing at it.
     */
    @Operation(summary = "Delete a model",
               description = "Use this entrypoint to delete an existing model",
               responses = {
                       @ApiResponse(responseCode = "200", description = "Successfull operation"),
                       @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                       @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                       @ApiResponse(responseCode = "500", description = "Server error")
               }
    )
    @DeleteMapping("/api/model/{modelId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'ADMIN')")
    public ResponseEntity<Void> deleteModel(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                          @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model,
                                          Principal principal) {
        // Remove the model roles for each user having access to the deleted model
        List<User> byModel = userRepository.findByModel(model);
        // Each user is saved and flushed in turn, so the role changes are written before the model
        // is removed.
        byModel.forEach(user -> {
            user.getModelRoles().remove(model);
            userRepository.saveAndFlush(user);
        });
        Event<Model> event = Event.deleted(this, model, principal, Model.class, model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
        entityService.safeDelete(Model.class, model);
        return ResponseEntity.ok().build();
    }

    /**
     * Replaces the model's key parameters with the request body, then normalises the six period
     * fields of that same object through safeSetPeriod. Because the object is already set on the
     * model, the normalisation also applies to the model's key parameters before the light update
     * is published.
     */
    @Operation(summary = "Update the key parameters of an existing model",
               description = "Use this entrypoint to update the key parameters of an existing model (main outputs and key values drivers)",
               responses = {
                       @ApiResponse(responseCode = "200", description = "Successfull operation"),
                       @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                       @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                       @ApiResponse(responseCode = "500", description = "Server error")
               }
    )
    @PutMapping(value = "/api/model/{modelId}/keyparam")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> updateKeyParam(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                                     @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model,
                                                @Parameter(description = "A JSON Object specifying the key parameters and outputs of the model")
                                                @RequestBody @Valid KeyParam keyParam, Principal principal) {
        model.setKeyParam(keyParam);
        // To ease comparisons and usage, we set the periods to 0 if the variable is a single or constant value or the period is invalid
        safeSetPeriod(keyParam.getKeyOutput1Id(), keyParam::setKeyOutput1Period, keyParam.getKeyOutput1Period());
        safeSetPeriod(keyParam.getKeyOutput2Id(), keyParam::setKeyOutput2Period, keyParam.getKeyOutput2Period());
        safeSetPeriod(keyParam.getKeyParam1Id(), keyParam::setKeyParam1Period, keyParam.getKeyParam1Period());
        safeSetPeriod(keyParam.getKeyParam2Id(), keyParam::setKeyParam2Period, keyParam.getKeyParam2Period());
        safeSetPeriod(keyParam.getKeyParam3Id(), keyParam::setKeyParam3Period, keyParam.getKeyParam3Period());
        safeSetPeriod(keyParam.getKeyParam4Id(), keyParam::setKeyParam4Period, keyParam.getKeyParam4Period());

        Event<Model> modelEvent = Event.lightUpdated(this,model, principal, Model.class, model);
        events.publishCustomEvent(modelEvent);
        events.processEvents(principal);
        return ResponseEntity.ok().build();
    }

    /**
     * Normalises one key-parameter period in place. An unknown or null variable id leaves the
     * period as sent. Single or constant variables get 0. Any other variable gets the period
     * converted through Sensitivity.fromYear for the variable's own model, falling back to 0 when
     * that conversion rejects it.
     */
    private void safeSetPeriod(Long id, IntConsumer setValue, Integer period ) {
        // Each non-null id costs one repository lookup, so a single key parameter update makes up
        // to six.
        Optional.ofNullable(id).flatMap(variableRepository::findById).ifPresent((variable) -> {
            if (variable.isSingleOrConstantValue()) {
                setValue.accept(0);
            } else {
                try {
                    setValue.accept(Sensitivity.fromYear(period, variable.getAttachedModel()));
                } catch (IllegalArgumentException illegalArgumentException) {
                    setValue.accept(0);
                }
            }

        });
    }

    /**
     * Returns the model structure for one scenario without calculating anything: CalculationData
     * receives the model and three null value inputs, and no spreadsheet instance is requested.
     */
    @Operation(summary = "Get the model's metadata",
               description = "Use this entrypoint to fetch the model's metadata (no values)",
               responses = {
                       @ApiResponse(responseCode = "200", description = "Successfull operation"),
                       @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                       @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                       @ApiResponse(responseCode = "500", description = "Server error")
               }
    )
    @GetMapping("/api/model/{modelId}/metadata")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
    public ResponseEntity<CalculationData> getMetadata(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                                        @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model,
                                                       @Parameter(description = "the scenario number to fetch - (0-4) with default 0") @RequestParam(defaultValue = "0") Integer scenarioNumber ) {
        CalculationData content = new CalculationData(model,null,null,null, scenarioNumber); // empty content on values (metadata only)
        return ResponseEntity.ok().body(content);
    }

    @Operation(summary = "Get the model's metadata and calculations",
            description = "Use this entrypoint to fetch the model's metadata and values",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfull operation"),
                    @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                    @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                    @ApiResponse(responseCode = "500", description = "Server error")
            }
    )
    @GetMapping("/api/model/{modelId}/calculation")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
    public ResponseEntity<CalculationData> getCalculation(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                                @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model,
                                                                       @Parameter(description = "the scenario number to fetch - (0-4) with default 0") @RequestParam(defaultValue = "0") Integer scenarioNumber ) {
        // The instance handed out by XLHandleManager computes the values; the scenario number is
        // converted through SCENARIO.from before the content is read.
        CalculationData content = xlHandleManager.getXLInstanceForModel(model).getContent(SCENARIO.from(scenarioNumber));
        return ResponseEntity.ok().body(content);
    }

    @Operation(summary = "Returns a simple excel file containing all variables",
            description = "Use this entrypoint to fetch an Excel file containing all variables",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfull operation"),
                    @ApiResponse(responseCode = "400", description = "Invalid request parameters or empty model with no variables"),
                    @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                    @ApiResponse(responseCode = "500", description = "Server error")
            }
    )
    @GetMapping("/api/model/{modelId}/getExcel")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
    ResponseEntity<byte[]> getModelAsExcel(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                            @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model) {
        // Models without variables are rejected with 400 before any spreadsheet is produced.
        if (model.getVariables().isEmpty())
            throw new ResourceException(HttpStatus.BAD_REQUEST, "Cannot export a model without any variable");
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Disposition", "attachment; filename=model.xlsx");
        // The spreadsheet media type and the attachment header let clients save the body as
        // model.xlsx.
        headers.setContentType(new MediaType("application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        try {
            // saveAs yields a stream that is read fully into memory; an IOException there is
            // rethrown unchecked.
            return ResponseEntity.ok().headers(headers).body(xlHandleManager.getXLInstanceForModel(model).saveAs().readAllBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Operation(summary = "Get the model's metadata and calculations",
            description = "Use this entrypoint to fetch the model's metadata and values",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfull operation"),
                    @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                    @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                    @ApiResponse(responseCode = "500", description = "Server error")
            }
    )
    @GetMapping("/api/model/{modelId}/getPresentation")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
    ResponseEntity<byte[]> getModelAsPPTX(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                            @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model,
                                          @Parameter(description = "A boolean indicating whether to include AI comments in the presentation") @RequestParam(required = false, defaultValue = "false") boolean includeAIComments) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Disposition", "attachment; filename=model.pptx");
        headers.setContentType(new MediaType("application", "vnd.openxmlformats-officedocument.presentationml.presentation"));
        try {
            // The instance from XLHandleManager supplies the BASE content, while the comparison
            // section builds a separate XLInstance through getComparison.
            ScenarioDataProvider scenarioDataProvider = xlHandleManager.getXLInstanceForModel(model);
            // Make sure all sensitivities are up to date before the presentation is generated
            scenarioDataProvider.runSensitivities(model.getSensitivities(), SCENARIO.BASE);
            // Each sensitivity is stamped with the current time as its last run, after
            // runSensitivities returns.
            model.getSensitivities().forEach(sensitivity -> sensitivity.setSensitivityLastRun(LocalDateTime.now()));
            CalculationData calculationData = scenarioDataProvider.getContent(SCENARIO.BASE);
            // Sections are added in a fixed order: summary, charts, sensitivities, the optional
            // comparison, then one table per sub-area.
            PresentationManager presentationManager = new PresentationManager(model, calculationData, openAiServiceImplementation);
            presentationManager.createSummary();
            presentationManager.createCharts(includeAIComments);
            presentationManager.createSensitivities(includeAIComments);
            ScenarioComparison comparisons = Objects.requireNonNull(getComparison(model).getBody());
            // Comparison slides appear only when the model has at least one key variable, since
            // getComparison yields one entry per key variable.
            if(!comparisons.comparisons().isEmpty())
                presentationManager.createComparison(comparisons, includeAIComments);
            // Tables follow the area and sub-area order of the BASE content and are titled area
            // name, dash, sub-area name, e.g. Revenue - Products.
            calculationData.getAreas().forEach((a) -> a.subAreas().forEach((sa) -> presentationManager.createTable(sa.id(), SCENARIO.BASE, a.areaName() + " - " + sa.subAreaName())));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The whole deck is written to memory and returned as bytes; an IOException is
            // rethrown unchecked.
            presentationManager.getSlideShow().write(outputStream);
            return ResponseEntity.ok().headers(headers).body(outputStream.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Liveness check hidden from the API docs; it has no authorisation expression and touches no
     * data.
     */
    @Operation(summary = "This method is used to test that the application is up and running, returns pong",  hidden=true)
    @GetMapping("/api/ping")
    public String debug() {
        return "pong";
    }

    /**
     * Evaluates the model in all five scenarios with a freshly built XLInstance, not the one held
     * by XLHandleManager, and groups each key variable's data across them. The result holds one
     * inner list per key variable, in the set's iteration order, each listing that variable's
     * VariableData in scenario order. A scenario missing the variable adds nothing, so an inner
     * list can be shorter than five.
     */
    @Operation(summary = "Compare key variables in the model across the scenarios",
            description = "Compare the key variables across the scenarios used in the model (key parameters, graphs and sensitivities) and returns an ",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfull operation"),
                    @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                    @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                    @ApiResponse(responseCode = "500", description = "Server error")
            }
    )
    @GetMapping("/api/model/{modelId}/comparison")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
    public ResponseEntity<ScenarioComparison> getComparison(@Parameter(description = MODEL_ID_DESCRIPTION, in = ParameterIn.PATH, required = true)
                                                                @Schema(type = "Integer", minimum = "1") @PathVariable(MODEL_ID) Model model) {
        Set<Long> keyVariables = model.getKeyVariablesForModel();
        List<CalculationData> scenarioCalculationData = new ArrayList<>();

        ScenarioDataProvider xlInstanceForModel = new XLInstance(model, new POICalcDocument(),null);
        // Scenario numbers 0 to 4 are fetched in order, so index i of the list holds scenario i.
        for (int i = 0; i < 5; i++) {
            scenarioCalculationData.add(xlInstanceForModel.getContent(SCENARIO.from(i)));
        }
        List<List<VariableData>> comparisonStructure = new ArrayList<>();
        for (Long variableId : keyVariables) {
            // Key variables {7, 12} yield [[7 in s0..s4], [12 in s0..s4]]; if variable 12 were
            // absent from scenario 3, its list would have four entries.
            List<VariableData> data = scenarioCalculationData.stream()
                    .flatMap(calculationData -> calculationData.getVariables()
                            .stream().filter(variableData -> Objects.equals(variableData.id(), variableId))).toList();
            comparisonStructure.add(data);
        }
        return ResponseEntity.ok(new ScenarioComparison(comparisonStructure));
    }




}
