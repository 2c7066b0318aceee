/*
 * Serves the REST endpoints that edit a model's variables (swap order, create, update, delete) and
 * their values (add one, bulk add or update, import, update one, delete one). Each endpoint binds
 * path ids to entity parameters, passes an EDITOR role check on the path model, and then checks
 * with ModelChecker.inSameModel that the path entities belong together. It changes the entities in
 * place and hands one or more events to publishCustomEvent. It then calls processEvents once with
 * the caller's principal before answering. The value helpers raise ResourceException with status
 * 400 on invalid data, and the class-level transaction rolls back the whole request when that
 * happens.
 */
package app.elvodex.webservice.model.variable;

import app.elvodex.webservice.EntityService;
import app.elvodex.webservice.helpers.ModelChecker;
import app.elvodex.webservice.helpers.exceptions.ResourceException;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.area.Area;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.Events;
import app.elvodex.webservice.model.subarea.SubArea;
import app.elvodex.webservice.model.variablevalue.ImportVariableValueData;
import app.elvodex.webservice.model.variablevalue.VariableValue;
import app.elvodex.webservice.model.variablevalue.VariableValueData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.validation.Valid;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each public endpoint runs in one transaction. Because ResourceException can be thrown inside
 * lambdas, it is unchecked, so Spring's default rollback applies: a failure on any item of a bulk
 * request undoes the changes already made for earlier items.
 */
@RestController
@Transactional
public class VariableController {


  /**
   * Used only by the value helpers and the import endpoint, for tracing the checks and reporting
   * refused data.
   */
  private static final Logger log = LogManager.getLogger(VariableController.class);

  /**
   * Only its safeCreate is used here. It returns an Optional, and callers treat an empty result as
   * a failed save.
   */
  private final EntityService entityService;

  /**
   * Events are handed over with publishCustomEvent while the request makes its changes, and
   * processEvents is called once at the end. Helpers only publish, so a bulk request yields one
   * processEvents call for all its items.
   */
  private final Events events;
  /**
   * These strings appear inside annotations, so they must stay compile-time constants. VARIABLE_ID
   * and VARIABLE_VALUE_ID are also used as path variable names, so they must match the
   * {variableId} and {variableValueId} placeholders in the mappings.
   */
  public static final String MODEL_ID_DESCRIPTION = "The id of the model containing the variable";
  public static final String VARIABLE_ID = "variableId";
  public static final String VARIABLE_ID_DESCRIPTION = "The id of the variable to be amended";
  public static final String VARIABLE_VALUE_ID = "variableValueId";
  public static final String VARIABLE_VALUE_ID_DESCRIPTION = "The id of the value to be amended";
  public static final String AREA_ID = "areaId";
  public static final String AREA_ID_DESCRIPTION = "The id of the area containing the variable";
  public static final String SUB_AREA_ID = "subAreaId";
  public static final String SUB_AREA_ID_DESCRIPTION = "The id of the sub-area containing the variable";
  /**
   * Both collaborators are supplied through the constructor and kept in final fields, so every
   * request shares the same instances.
   */
  public VariableController(EntityService entityService, Events events) {
    this.entityService = entityService;
    this.events = events;


  }

  /**
   * The PreAuthorize expression refers to the parameter by its name #model. Renaming the model
   * parameter of this or any other endpoint breaks the role check.
   */
  @Operation(
      summary = "Swap order of two variables",
      description = "Use this entrypoint to swap the order of two variable in the model",
      responses = {
          @ApiResponse(responseCode = "200", description = "Successfull operation"),
          @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
          @ApiResponse(responseCode = "401", description = "Unauthorized access"),
          @ApiResponse(responseCode = "500", description = "Server error")})
  @PostMapping(value ="/api/model/{modelId}/swapvariable/{variable1}/{variable2}")
  @PreAuthorize(value = "authentication.principal.hasModelRole(#model,'EDITOR')")
  public ResponseEntity<String> swapVariableOrder(@Parameter(
      description = MODEL_ID_DESCRIPTION,
      in = ParameterIn.PATH,
      required = true)
          @Schema(type = "Integer", minimum = "1") @PathVariable("modelId") Model model,
      @Parameter(
          description = "The id of the first variable to be swapped",
          in = ParameterIn.PATH,
          required = true)
      @Schema(type = "Integer", minimum = "1") @PathVariable("variable1") Variable variable1,
      @Parameter(
          description = "The id of the second variable to be swapped",
          in = ParameterIn.PATH,
          required = true)
      @Schema(type = "Integer", minimum = "1") @PathVariable("variable2") Variable variable2,
      Principal p
      ) {
    // Both variables must belong to the path model, or the request is answered with 400 before any
    // order changes.
    if (!ModelChecker.inSameModel(model, variable1, variable2))
      throw new ResourceException(HttpStatus.BAD_REQUEST,"Variables are not in the same model");

    // The first order is saved before it is overwritten. For example, with orders 3 and 7,
    // variable1 ends with 7 and variable2 with 3. Passing the same variable twice leaves its order
    // unchanged.
    Integer variable1Order = variable1.getVariableOrder();
    variable1.setVariableOrder(variable2.getVariableOrder());
    variable2.setVariableOrder(variable1Order);

    // A single light update event on the model is published rather than one per variable, because
    // only the relative order of the two variables changed.
    var modelEvent = Event.lightUpdated(this, model, p, Model.class, model);
    events.publishCustomEvent(modelEvent);

    events.processEvents(p);
    return ResponseEntity.ok().build();
  }


  @Operation(
      summary = "Create a new variable in the model",
      description = "Use this entrypoint to add a variable to the model",
      responses = {
          @ApiResponse(responseCode = "201", description = "the id of the created variable"),
          @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
          @ApiResponse(responseCode = "401", description = "Unauthorized access"),
          @ApiResponse(responseCode = "500", description = "Server error")})
  @PostMapping(value ="/api/model/{modelId}/area/{areaId}/subarea/{subAreaId}/variable")
  @PreAuthorize(value = "authentication.principal.hasModelRole(#model,'EDITOR')")
  public ResponseEntity<Long> createVariable(@Parameter(
      description = MODEL_ID_DESCRIPTION,
      in = ParameterIn.PATH,
      required = true)
                                             @Schema(type = "Integer", minimum = "1") @PathVariable("modelId") Model model,
                                             @Parameter(
                                                 description = AREA_ID_DESCRIPTION,
                                                 in = ParameterIn.PATH,
                                                 required = true)
                                             @Schema(type = "Integer", minimum = "1") @PathVariable("areaId") Area area,
                                             @Parameter(
                                                 description = SUB_AREA_ID_DESCRIPTION,
                                                 in = ParameterIn.PATH,
                                                 required = true)
                                             @Schema(type = "Integer", minimum = "1") @PathVariable("subAreaId") SubArea subArea,
                                             @RequestBody @Valid VariableData variableData,
                                             Principal p
  ) {
    // Area and sub-area from the path must belong to the path model. Unlike update and delete,
    // this endpoint refuses a mismatch by throwing, so the message reaches the caller.
    if (!ModelChecker.inSameModel(model, area, subArea))
      throw new ResourceException(HttpStatus.BAD_REQUEST,"Check the consistency of the request");

    // Names are checked before any entity is built, so a refused name leaves the model untouched.
    if (ModelChecker.isProtectedName(variableData.variableName()))
      throw new ResourceException(HttpStatus.BAD_REQUEST,variableData.variableName()+" is a protected name (Excel function), please change the name of the variable");

    // The new variable is built from the request data and its three parents, and it is added to
    // the model's collection before it is saved.
    Variable variable = new Variable(variableData, model, area, subArea);
    model.getVariables().add(variable);

    // safeCreate receives the variable and its parents. An empty result is answered with 400 and
    // publishes no event; otherwise the stored entity's id is returned with 201.
    return entityService.safeCreate(Variable.class, variable, model, area,
        subArea).map(createVariable -> {
      // The event carries the stored entity returned by safeCreate, not the unsaved object built
      // above.
      var variableEvent = Event.created(this, createVariable, p, Variable.class, model);
      events.publishCustomEvent(variableEvent);
      events.processEvents(p);
      return new ResponseEntity<>(createVariable.getId(), HttpStatus.CREATED);
    }).orElse(ResponseEntity.badRequest().build());

  }


  @Operation(
      summary = "Update a variable",
      description = "Use this entrypoint to update a variable to the model",
      responses = {
          @ApiResponse(responseCode = "200", description = "Successfull operation"),
          @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
          @ApiResponse(responseCode = "401", description = "Unauthorized access"),
          @ApiResponse(responseCode = "500", description = "Server error")})
  @PutMapping(value ="/api/model/{modelId}/area/{areaId}/subarea/{subAreaId}/variable/{variableId}")
  @PreAuthorize(value = "authentication.principal.hasModelRole(#model,'EDITOR')")
  public ResponseEntity<String> updateVariable(@Parameter(
      description = MODEL_ID_DESCRIPTION,
      in = ParameterIn.PATH,
      required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("modelId") Model model,
                                               @Parameter(
                                                   description = AREA_ID_DESCRIPTION,
                                                   in = ParameterIn.PATH,
                                                   required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("areaId") Area area,
                                               @Parameter(
                                                   description = SUB_AREA_ID_DESCRIPTION,
                                                   in = ParameterIn.PATH,
                                                   required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("subAreaId") SubArea subArea,
                                               @Parameter(
                                                   description = VARIABLE_ID_DESCRIPTION,
                                                   in = ParameterIn.PATH,
                                                   required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("variableId") Variable existingVariable,
                                               @RequestBody @Valid VariableData variableData,
                                               Principal p
  ) {
    // Any mismatch between the model, area, sub-area and variable gives an empty 400 before the
    // name is even checked.
    if (!ModelChecker.inSameModel(model, area, subArea, existingVariable))
      return ResponseEntity.badRequest().build();

    if (ModelChecker.isProtectedName(variableData.variableName()))
      throw new ResourceException(HttpStatus.BAD_REQUEST,variableData.variableName() + " is a protected name, please change the name of the variable");

    // The copy is taken before updateFromVariableData runs, so the updated event carries the state
    // before and after. Copying later would give two identical states.
    Variable oldVariable = new Variable(existingVariable);
    // The area and sub-area come from the path, so the same call can also move the variable to
    // another sub-area of the model.
    existingVariable.updateFromVariableData(variableData, area, subArea);
    var variableEvent = Event.updated(this, oldVariable, existingVariable, p, Variable.class, model);
    events.publishCustomEvent(variableEvent);
    events.processEvents(p);
    return ResponseEntity.ok().build();

  }

  @Operation(
      summary = "Delete a variable",
      description = "Use this entrypoint to delete a variable to the model",
      responses = {
          @ApiResponse(responseCode = "200", description = "Successfull operation"),
          @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
          @ApiResponse(responseCode = "401", description = "Unauthorized access"),
          @ApiResponse(responseCode = "500", description = "Server error")})
  @DeleteMapping(value ="/api/model/{modelId}/area/{areaId}/subarea/{subAreaId}/variable/{variableId}")
  @PreAuthorize(value = "authentication.principal.hasModelRole(#model,'EDITOR')")
  public ResponseEntity<String> deleteVariable(@Parameter(
      description = MODEL_ID_DESCRIPTION,
      in = ParameterIn.PATH,
      required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("modelId") Model model,
                                               @Parameter(
                                                   description = AREA_ID_DESCRIPTION,
                                                   in = ParameterIn.PATH,
                                                   required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("areaId") Area area,
                                               @Parameter(
                                                   description = SUB_AREA_ID_DESCRIPTION,
                                                   in = ParameterIn.PATH,
                                                   required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("subAreaId") SubArea subArea,
                                               @PathVariable(VARIABLE_ID) Variable existingVariable,
                                               Principal p

  ) {

    // A mismatch between the path entities is answered with 403 here, while the other endpoints
    // answer 400.
    if (!ModelChecker.inSameModel(model, area, subArea, existingVariable))
      return ResponseEntity.status(HttpStatus.FORBIDDEN).build();

    // The usage checks run in this order: sensitivities, graphs, then other variables'
    // calculations. The first match decides the message. Nothing is changed until all three pass.
    if (usedInSensitivity(model, existingVariable))
      return ResponseEntity.badRequest().body("Cannot delete a variable used in a Sensitivity, please edit Sensitivity first");

    if (usedInGraphs(model, existingVariable))
      return ResponseEntity.badRequest().body("Cannot delete a variable used in a Graph, please edit Graphs first");

    if (usedInOtherCalculations(existingVariable))
      return ResponseEntity.badRequest().body("Cannot delete a variable used in another variables calculation");

    // A key parameter is optional on a model; when present, it drops its reference to this
    // variable's id before the variable goes.
    if (model.getKeyParam()!=null)
      model.getKeyParam().deleteVariableFromKeyParam(existingVariable.getId());

    // The variable's own dependency list is emptied before it is removed from the model, so it no
    // longer refers to other variables.
    existingVariable.getVariableDependencies().clear();
    model.getVariables().remove(existingVariable);
    // The deleted event holds the removed variable object itself, since it is no longer reachable
    // from the model.
    Event<Variable> event = Event.deleted(this, existingVariable, p, Variable.class, model);
    events.publishCustomEvent(event);
    events.processEvents(p);

    return ResponseEntity.ok().build();

  }

  /**
   * Only the value field is taken from the request data. Period, scenario and segment keep their
   * stored values, apart from the normalising below. The helper publishes an event but leaves
   * processEvents to the caller.
   */
  private void updateVariableValueWithEvent(Model model,
                                            VariableValue variableValue,
                                            Variable variable,
                                            VariableValueData variableValueData, Principal p) {
    // The snapshot is rebuilt from the data form of the current value before any setter runs, and
    // it becomes the "before" state of the updated event.
    VariableValue variableValueBefore = new VariableValue(variableValue.asData(), variable);
    variableValue.setValue(variableValueData.value());
    // Every update records the caller as editor, whatever editor the value had.
    variableValue.setEditor(p.getName());
    // A value with no source file, or an empty one, gets the label used for manual entry. An
    // existing non-empty label is kept.
    if (variableValue.getSourceFile() == null || variableValue.getSourceFile().isEmpty())
      variableValue.setSourceFile("Manually registered");

    // Values of constant variables carry no period, so any stored period is cleared.
    if (variable.isConstant())
      variableValue.setPeriod(null);

    // Values of variables not modelled at segment keep no segment.
    if (!variable.isModelledAtSegment()) variableValue.setAttachedSegment(null);
    Event<VariableValue> event = Event.updated(this, variableValueBefore, variableValue, p, VariableValue.class, model);
    events.publishCustomEvent(event);
  }

  /**
   * Checks the request data in a fixed order: duplicates, segment, then attached variable. It then
   * builds and normalises the value, saves it and publishes a created event. It returns the stored
   * entity, or throws ResourceException with 400. The caller must call processEvents.
   */
  private VariableValue createAndSaveVariableValueWithEvent(Model model, Variable variable, VariableValueData variableValueData, Principal p) {
    log.debug("Detecting duplicates");
    try {
      if (variable
              .getVariableValues()
              .stream()
              .anyMatch(vv -> {
                // A stored value duplicates the request when period, scenario number and segment
                // all match. Period and scenario are compared with Objects.equals, so two nulls
                // count as equal.
                boolean isSameSegment;

                boolean isSamePeriod = Objects.equals(vv.getPeriod(), variableValueData.period());
                boolean isSameScenario = Objects.equals(vv.getScenarioNumber(), variableValueData.scenarioNumber());

                // A missing segment on the stored value matches a request segment id that is null,
                // zero or negative. For example, a stored value with no segment and a request id
                // of 0, with equal period and scenario, is a duplicate.
                boolean isSameNullSegment = vv.getAttachedSegment() == null && (variableValueData.attachedSegmentId() == null || variableValueData.attachedSegmentId() <= 0);

                // Two segments match only when both are present and have equal ids.
                boolean isSameNonNullSegment = vv.getAttachedSegment() != null && variableValueData.attachedSegmentId() != null && (vv.getAttachedSegment().getId() == variableValueData.attachedSegmentId());

                isSameSegment = isSameNullSegment || isSameNonNullSegment;

                return isSamePeriod && isSameScenario && isSameSegment;


              })
      ) {
        // This exception is thrown inside the try, so the catch below re-throws it with the same
        // message. Any other exception raised while scanning the stored values is also reported as
        // a duplicate.
        log.info("Duplicate variable data is detected" + variableValueData.value());
        throw new ResourceException(HttpStatus.BAD_REQUEST,"Duplicate variable value data is detected");
      }
    } catch (Exception e) {
      log.error(e);
      throw new ResourceException(HttpStatus.BAD_REQUEST,"Duplicate variable value data is detected");
    }


    log.debug("Checking segment");
    // A variable modelled at segment refuses a request with no segment id at all.
    if (variable.isModelledAtSegment() && variableValueData.attachedSegmentId() == null) {
      log.info(
          "Received variable value for a variable modelled at segment but no segment was attached " + variableValueData.value());
      throw new ResourceException(HttpStatus.BAD_REQUEST,"Trying to set a value on a variable defined at segment");
    }
    // A positive segment id must name one of the model's segments. For example, id 8 is refused
    // when the model only has segments 3 and 5. Zero and negative ids skip this lookup.
    if (variableValueData.attachedSegmentId() != null &&
            variableValueData.attachedSegmentId() > 0 &&
            model
            .getSegments().stream().noneMatch(s -> s.getId() == variableValueData.attachedSegmentId())) {
      log.info("AttachedSegmentId was not found in model segments" + variableValueData.attachedSegmentId());
      throw new ResourceException(HttpStatus.BAD_REQUEST,"Trying to set a value on a variable defined at segment");
    }

    log.debug("Checking variable");
    // A null attached variable id is accepted. Otherwise it must equal this variable's id, and -1
    // is refused outright. For example, data for variable 12 that carries id 15 is answered with
    // 400.
    if (variableValueData.attachedVariableId() != null &&
            (variableValueData.attachedVariableId()
                    .equals(-1L) || !variableValueData.attachedVariableId().equals(variable.getId()))) {
      log.info("Invalid attached variableID");
      throw new ResourceException(HttpStatus.BAD_REQUEST,"VariableValueData had no valid variable id ");
    }
    log.debug("Converting variableValueData to variableValue");
    // The data is converted only after every check has passed, so a refused request builds no
    // entity.
    VariableValue variableValue = new VariableValue(variableValueData, variable);

    // Same normalising as in the update helper: editor, default source label, no period for
    // constants.
    variableValue.setEditor(p.getName());
    if (variableValue.getSourceFile() == null || variableValue.getSourceFile().isEmpty())
      variableValue.setSourceFile("Manually registered");
    if (variable.isConstant()) variableValue.setPeriod(null);
    log.debug("Checking modelled at segment");
    // With segment modelling, the segment is taken from the model's own segments by id. If no id
    // matches, the value is left without a segment.
    if (!variable.isModelledAtSegment()) {
      variableValue.setAttachedSegment(null);
    } else {
      if (variableValueData.attachedSegmentId() != null && variableValueData.attachedSegmentId() > 0) {
        model
                .getSegments()
                .stream()
                .filter(s -> Long.valueOf(s.getId())
                        .equals(variableValueData.attachedSegmentId()))
                .forEach(variableValue::setAttachedSegment);
      }
    }
    // The value is added to the variable's collection before it is persisted. A failed save is
    // answered with 400, which rolls the whole request back before any event is published.
    try {
      // An empty result from safeCreate makes orElseThrow raise, and the catch turns that into the
      // 400 below.
      variable.getVariableValues().add(variableValue);
      variableValue = entityService.safeCreate(VariableValue.class, variableValue, variable).orElseThrow();
    } catch (Exception e) {
      log.error(e);
      throw new ResourceException(HttpStatus.BAD_REQUEST, "The variable value could not be saved");
    }


    // The created event uses the stored entity, so listeners see its generated id.
    Event<VariableValue> event = Event.created(this, variableValue, p, VariableValue.class, model);
    events.publishCustomEvent(event);

    return variableValue;
  }

  @Operation(
      summary = "Add a single value to a variable",
      description = "Use this entrypoint to add a single value to a variable. The value is valid for a defined scenario and period",
      responses = {
          @ApiResponse(responseCode = "201", description = "The id of the created variable value"),
          @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
          @ApiResponse(responseCode = "401", description = "Unauthorized access"),
          @ApiResponse(responseCode = "500", description = "Server error")})
  @PostMapping(value ="/api/model/{modelId}/variable/{variableId}/value")
  @PreAuthorize(value = "authentication.principal.hasModelRole(#model,'EDITOR')")
  public ResponseEntity<Long> addVariableValue(@Parameter(
      description = MODEL_ID_DESCRIPTION,
      in = ParameterIn.PATH,
      required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("modelId") Model model,
                                               @Parameter(
                                                   description = VARIABLE_ID_DESCRIPTION,
                                                   in = ParameterIn.PATH,
                                                   required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("variableId") Variable variable,
                                               @RequestBody @Valid VariableValueData variableValueData, Principal p) {
    // Only the pairing of model and variable is checked here. The helper checks the value data
    // itself.
    if (!ModelChecker.inSameModel(model, variable))
      return ResponseEntity.badRequest().build();

    // Any ResourceException from the helper passes straight to the client as 400, so this method
    // only continues with a saved value.
    VariableValue variableValue = createAndSaveVariableValueWithEvent(model, variable, variableValueData, p);

    // An id above zero shows that safeCreate returned a stored entity; a failed save is refused
    // with 400 inside the helper. processEvents runs only on the success path.
    if (variableValue.getId() > 0) {
      events.processEvents(p);
      return new ResponseEntity<>(variableValue.getId(), HttpStatus.CREATED);
    } else {
      return ResponseEntity.badRequest().build();
    }


  }



  /**
   * The import's sourceFile is only logged. Each value keeps the source file from its own data.
   */
  @Operation(
          summary = "Import several values at the same time",
          description = "Use this entrypoint to add several values to several variables.",
          responses = {
                  @ApiResponse(responseCode = "201", description = "The ids of the created variable values"),
                  @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                  @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                  @ApiResponse(responseCode = "500", description = "Server error")})
  @PostMapping(value ="/api/model/{modelId}/variablevalues/import")
  @PreAuthorize(value = "authentication.principal.hasModelRole(#model,'EDITOR')")
  public ResponseEntity<List<Long>> importVariableValues(@Parameter(
          description = MODEL_ID_DESCRIPTION,
          in = ParameterIn.PATH,
          required = true)
                                               @Schema(type = "Integer", minimum = "1") @PathVariable("modelId") Model model,
                                               @RequestBody @Valid ImportVariableValueData importVariableValueData,
                                                         Principal p
  ) {
    // The call to addOrUpdateVariableValues stays inside this bean, so its PreAuthorize is not
    // evaluated again; the role check on this endpoint is the one that applies. Both run in this
    // request's transaction.
    log.info("Creating a new model import from filename: " + importVariableValueData.sourceFile());
    return addOrUpdateVariableValues(model, importVariableValueData.variableValueData(), p);
  }


  /**
   * Items are handled in list order. An item is skipped without error when its attached variable
   * is not in the model, or when its non -1 id matches none of that variable's values. A failing
   * create throws and rolls back every item. No ModelChecker call is needed, because variables are
   * looked up only within the path model.
   */
  @Operation(
          summary = "Create or update several values at the same time",
          description = "Use this entrypoint to create or update several values to several variables.",
          responses = {
                  @ApiResponse(responseCode = "201", description = "The ids of the created variable values"),
                  @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
                  @ApiResponse(responseCode = "401", description = "Unauthorized access"),
                  @ApiResponse(responseCode = "500", description = "Server error")})
  @PostMapping(value ="/api/model/{modelId}/variablevalues")
  @PreAuthorize(value = "authentication.principal.hasModelRole(#model,'EDITOR')")
  public ResponseEntity<List<Long>> addOrUpdateVariableValues(@Parameter(
          description = MODEL_ID_DESCRIPTION,
          in = ParameterIn.PATH,
          required = true)
                                              @Schema(type = "Integer", minimum = "1") @PathVariable("modelId") Model model,
                                              @RequestBody @Valid List<VariableValueData> variableValueDataList, Principal p) {
      // Collects the ids of created or updated values in input order; skipped items add nothing.
      // For example, [new for variable 5, id 40 of variable 5, new for a variable not in the
      // model] returns [new id, 40].
      List<Long> ids = new ArrayList<>();
      variableValueDataList.forEach(variableValueData -> {
        // The variable is looked up among the path model's variables by the item's attached
        // variable id, so an item aimed at another model is skipped.
        Optional<Variable> variableOp = model.getVariableWithID(variableValueData.attachedVariableId());
        variableOp.ifPresent(variable -> {
          // an id of -1 marks a new value, anything else updates an existing one
          if (variableValueData.id() == -1) {
            VariableValue variableValue = createAndSaveVariableValueWithEvent(model, variable, variableValueData, p);
            ids.add(variableValue.getId());
          } else {
            // The existing value is searched only among this variable's values, so an id that
            // belongs to another variable is skipped rather than updated.
            var variableValueOp = variable
                    .getVariableValues()
                    .stream()
                    .filter(vv -> Objects.equals(vv.getId(), variableValueData.id()))
                    .findFirst();
            variableValueOp.ifPresent( variableValueFromDb -> {
              updateVariableValueWithEvent(model,variableValueFromDb, variable, variableValueData, p);
              ids.add(variableValueFromDb.getId());
            });
          }

        });
      });

    // Called once after every item, so the events published by the helpers are processed together,
    // even when the list is empty.
    events.processEvents(p);
    return ResponseEntity.ok(ids);

  }

  @Operation(
      summary = "Update a single variable value",
      description = "Use this entrypoint to update a single variable value",
      responses = {
          @ApiResponse(responseCode = "200", description = "Successfull operation"),
          @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
          @ApiResponse(responseCode = "401", description = "Unauthorized access"),
          @ApiResponse(responseCode = "500", description = "Server error")})
  @PutMapping(value ="/api/model/{modelId}/variable/{variableId}/value/{variableValueId}")
  @PreAuthorize(value = "authentication.principal.hasModelRole(#model,'EDITOR')")
  public ResponseEntity<String> updateVariableValue(@Parameter(
      description = MODEL_ID_DESCRIPTION,
      in = ParameterIn.PATH,
      required = true)
                                                    @Schema(type = "Integer", minimum = "1") @PathVariable("modelId") Model model,
                                                    @Parameter(
                                                        description = VARIABLE_ID_DESCRIPTION,
                                                        in = ParameterIn.PATH,
                                                        required = true)
                                                    @Schema(type = "Integer", minimum = "1") @PathVariable("variableId") Variable variable,
                                                    @Parameter(
                                                        description = VARIABLE_VALUE_ID_DESCRIPTION,
                                                        in = ParameterIn.PATH,
                                                        required = true)
                                                    @Schema(type = "Integer", minimum = "1") @PathVariable(VARIABLE_VALUE_ID) VariableValue variableValue,
                                                    @RequestBody @Valid VariableValueData variableValueData, Principal p) {
    // The model, variable and value must belong together before any field is touched.
    if (!ModelChecker.inSameModel(model, variable, variableValue))
      return ResponseEntity.badRequest().build();

    // Only the value is taken from the body; the helper normalises the editor, source file, period
    // and segment.
    updateVariableValueWithEvent(model, variableValue, variable, variableValueData, p);

    events.processEvents(p);
    // Success is answered with an empty string body rather than an empty response.
    return ResponseEntity.ok("");

  }


  @Operation(
      summary = "Delete a single variable value",
      description = "Use this entrypoint to delete a single variable value",
      responses = {
          @ApiResponse(responseCode = "200", description = "Successfull operation"),
          @ApiResponse(responseCode = "400", description = "Invalid request parameters"),
          @ApiResponse(responseCode = "401", description = "Unauthorized access"),
          @ApiResponse(responseCode = "500", description = "Server error")})
  @DeleteMapping(value ="/api/model/{modelId}/variable/{variableId}/value/{variableValueId}")
  @PreAuthorize(value = "authentication.principal.hasModelRole(#model,'EDITOR')")
  public ResponseEntity<String> deleteCellValue(@Parameter(
      description = MODEL_ID_DESCRIPTION,
      in = ParameterIn.PATH,
      required = true)
                                                @Schema(type = "Integer", minimum = "1") @PathVariable("modelId") Model model,
                                                @Parameter(
                                                    description = VARIABLE_ID_DESCRIPTION,
                                                    in = ParameterIn.PATH,
                                                    required = true)
                                                @Schema(type = "Integer", minimum = "1") @PathVariable("variableId") Variable variable,
                                                @Parameter(
                                                    description = VARIABLE_VALUE_ID_DESCRIPTION,
                                                    in = ParameterIn.PATH,
                                                    required = true)
                                                @Schema(type = "Integer", minimum = "1") @PathVariable(VARIABLE_VALUE_ID) VariableValue variableValue,
                                                Principal p) {
    if (!ModelChecker.inSameModel(model, variable, variableValue))
      return ResponseEntity.badRequest().build();

    // The value is removed from the variable's collection by id, and the deleted event is
    // published with the removed object. A value of another variable is answered with 400.
    if (!variable.getVariableValues().removeIf(v -> v.getId() == variableValue.getId()))
      return ResponseEntity.badRequest().build();

    // The event is built from the path-bound object, which still holds the removed value's data.
    Event<VariableValue> event = Event.deleted(this, variableValue, p, VariableValue.class, model);
    events.publishCustomEvent(event);
    events.processEvents(p);

    return ResponseEntity.ok().build();

  }

  /**
   * Scans every variable of the model the variable belongs to, except the variable itself, so a
   * dependency on itself does not block deletion.
   */
  private boolean usedInOtherCalculations(Variable existingVariable) {
    return existingVariable.getAttachedModel().getVariables()
        .stream()
        .filter(v -> !Objects.equals(existingVariable, v))
        .anyMatch(v -> v.getVariableDependencies().contains(existingVariable));
  }

  /**
   * Each graph refers to up to three variables by id. A match in any of the three slots blocks
   * deletion; empty slots simply never match.
   */
  private boolean usedInGraphs(Model model, Variable existingVariable) {
    return model
        .getGraphs()
        .stream()
        .anyMatch(modelGraph ->
            Arrays.asList(
                    modelGraph.getGraphVariable1Id(),
                    modelGraph.getGraphVariable2Id(),
                    modelGraph.getGraphVariable3Id())
                .contains(existingVariable.getId()));
  }

  /**
   * A sensitivity refers to two variables by id, and a match in either slot blocks deletion.
   */
  private boolean usedInSensitivity(Model model, Variable existingVariable) {
    return model.getSensitivities()
        .stream()
        .anyMatch(
            sensitivity ->
                sensitivity.getSensitivityVariable1Id().equals(existingVariable.getId()) ||
                sensitivity.getSensitivityVariable2Id().equals(existingVariable.getId())
        );
  }

}
