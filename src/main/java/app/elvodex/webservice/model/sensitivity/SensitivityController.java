/*
 * REST endpoints that create, update, delete and run the sensitivities of one model, with path ids
 * bound directly to Model and Sensitivity entities. Create, update and delete require the EDITOR
 * role on the model, and running requires READER. Each handler changes entities, publishes one
 * Event describing the change and then calls processEvents with the same principal. The
 * class-level transaction spans each handler, so in-place changes such as updateWith or the
 * last-run stamp are made without an explicit save.
 */
package app.elvodex.webservice.model.sensitivity;

import app.elvodex.webservice.EntityService;
import app.elvodex.webservice.helpers.ModelChecker;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.Events;
import app.elvodex.webservice.xlhandler.SCENARIO;
import app.elvodex.webservice.xlhandler.ScenarioDataProvider;
import app.elvodex.webservice.xlhandler.XLHandleManager;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.security.Principal;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Transactional
public class SensitivityController {
    private final XLHandleManager xlHandleManager;
    private final EntityService entityService;
    private final Events events;

    @Autowired
    public SensitivityController(XLHandleManager xlHandleManager, EntityService entityService, Events events) {
        this.xlHandleManager = xlHandleManager;
        this.entityService = entityService;
        this.events = events;
    }

    @PostMapping("/api/model/{modelId}/sensitivity")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<Long> addSensitivity(@PathVariable("modelId") Model model,
                                               @Valid @RequestBody SensitivityData sensitivityData, Principal principal) {
        // The constructor converts years to indices and throws IllegalArgumentException on a year
        // outside the model, before anything is added or saved.
        Sensitivity sensitivity = new Sensitivity(sensitivityData, model);
        // Added to the model's collection before saving; if safeCreate yields no entity the
        // response is 400 and no event is published.
        model.getSensitivities().add(sensitivity);
        return entityService.safeCreate(Sensitivity.class, sensitivity)
                .map(createdSensitivity -> {
                    Event<Sensitivity> event = Event.created(this, createdSensitivity, principal, Sensitivity.class, model);
                    events.publishCustomEvent(event);
                    events.processEvents(principal);
                    return new ResponseEntity<>(createdSensitivity.getId(), HttpStatus.CREATED);
                })
                .orElse(ResponseEntity.badRequest().build());
    }

    @PutMapping("/api/model/{modelId}/sensitivity/{sensitivityId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> updateSensitivity(@PathVariable("modelId") Model model,
                                              @PathVariable("sensitivityId") Sensitivity existingSensitivity,
                                              @Valid @RequestBody SensitivityData sensitivityData, Principal principal) {
        // The role check only covers the model in the path, so this rejects a sensitivity id that
        // belongs to another model.
        if(!ModelChecker.inSameModel(model, existingSensitivity)) {
            return ResponseEntity.badRequest().build();
        }
        // Snapshot taken before updateWith mutates the entity in place, so the event can carry
        // both the old and the new state.
        Sensitivity oldSensitivity = new Sensitivity(existingSensitivity);

        existingSensitivity.updateWith(sensitivityData);

        Event<Sensitivity> event = Event.updated(this, oldSensitivity, existingSensitivity, principal, Sensitivity.class, model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
        return ResponseEntity.ok(String.valueOf(existingSensitivity.getId()));
    }

    @DeleteMapping("/api/model/{modelId}/sensitivity/{sensitivityId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> deleteSensitivity(@PathVariable("modelId") Model model,
                                              @PathVariable("sensitivityId") Sensitivity sensitivity, Principal principal) {
        if(!ModelChecker.inSameModel(model, sensitivity)) {
            return ResponseEntity.badRequest().build();
        }
        // Only removes it from the model's collection; no repository call is made here.
        model.getSensitivities().remove(sensitivity);
        Event<Sensitivity> event = Event.deleted(this, sensitivity, principal, Sensitivity.class, model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/api/model/{modelId}/sensitivity/run")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
    public ResponseEntity<String> runSensitivities(@PathVariable("modelId") Model model, @RequestParam("scenario_number") Integer scenarioNumber
            , Principal principal) {
        ScenarioDataProvider xlInstance = xlHandleManager.getXLInstanceForModel(model);
        // A missing scenario number falls back to scenario 0.
        int scenarioToRun = scenarioNumber != null ? scenarioNumber : 0;

        xlInstance.runSensitivities(model.getSensitivities(), SCENARIO.from(scenarioToRun));

        // Stamped only after the run returns, each sensitivity with its own now() call, so the
        // times can differ slightly; if runSensitivities throws, neither stamps nor the event
        // happen.
        model.getSensitivities().forEach(sensitivity -> sensitivity.setSensitivityLastRun(LocalDateTime.now()));
        // One light update on the model itself rather than one event per sensitivity.
        Event<Model> event = Event.lightUpdated(this, model, principal, Model.class, model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
        return ResponseEntity.ok("");
    }
}
