/*
 * Exposes REST endpoints that create, update and delete a model's segments, and one that creates a
 * segment together with its segment-level variable values. Each endpoint needs the EDITOR role on
 * the model in the path and runs in a transaction. After changing state, each endpoint publishes
 * one or more Event objects and then calls processEvents once for the caller's principal. Update
 * and delete first answer 400 when the segment belongs to a different model.
 */
package app.elvodex.webservice.model.segment;

import app.elvodex.webservice.EntityService;
import app.elvodex.webservice.helpers.ModelChecker;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.Events;
import app.elvodex.webservice.model.variable.VariableController;
import app.elvodex.webservice.model.variable.VariableRepository;
import app.elvodex.webservice.model.variablevalue.VariableValue;
import app.elvodex.webservice.model.variablevalue.VariableValueData;
import app.elvodex.webservice.model.variablevalue.VariableValueRepository;
import app.elvodex.webservice.xlhandler.XLHandleManager;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.security.Principal;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import static org.springframework.http.HttpStatus.BAD_REQUEST;

@RestController
@Transactional
public class SegmentController {
    private final EntityService entityService;
    private final VariableValueRepository variableValueRepository;
    private final Events events;

    public SegmentController (EntityService entityService,
                              VariableValueRepository variableValueRepository,
                              XLHandleManager xlHandleManager,
                              VariableController variableController,
                              VariableRepository variableRepository,
                              Events events) {
        this.entityService = entityService;
        this.variableValueRepository = variableValueRepository;
        this.events = events;
    }

    @PostMapping("/api/model/{modelId}/segment")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<Long> addSegment(@PathVariable("modelId")Model model,
                                              @Valid @RequestBody SegmentData segmentData,
                                              Principal principal) {
        Segment segment = new Segment(segmentData, model);
        // When safeCreate yields an empty Optional the response is 400, and no event is published
        // or processed.
        return entityService.safeCreate(Segment.class, segment).map(
                createdSegment -> {
                    Event<Segment> event = Event.created(this,createdSegment,principal,Segment.class,model);
                    events.publishCustomEvent(event);
                    events.processEvents(principal);
                    // The body is the new segment's database id, sent with status 201.
                    return new ResponseEntity<>(createdSegment.getId(), HttpStatus.CREATED);
        }).orElse(ResponseEntity.badRequest().build());
    }

    @PutMapping("/api/model/{modelId}/segment/{segmentId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> updateSegment (@PathVariable("modelId")Model model,
                                                 @PathVariable("segmentId")Segment segment,
                                                 @Valid @RequestBody SegmentData segmentData,
                                                 Principal principal ) {
        if (!ModelChecker.inSameModel(model,segment)){
            return ResponseEntity.badRequest().build();
        }
        // The snapshot must be taken before updateFrom changes the entity, so the event carries
        // the previous name and currency alongside the new ones.
        Segment oldSegment = new Segment(segment);
        segment.updateFrom(segmentData,model);
        Event<Segment> event = Event.updated(this,oldSegment,segment,principal,Segment.class,model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/api/model/{modelId}/segment/{segmentId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> deleteSegment(@PathVariable("modelId")Model model,
                                                @PathVariable("segmentId")Segment segment,
                                                Principal principal) {
        if (!ModelChecker.inSameModel(model,segment)){
            return ResponseEntity.badRequest().build();
        }

        // Each value stored for this segment is taken out of its variable's value list before the
        // segment leaves the model's list.
        variableValueRepository.findSegmentVariables(segment.getId()).forEach(
                variableValue -> variableValue.getAttachedVariable().getVariableValues().remove(variableValue));

        // The segment is taken off the model's collection; no repository delete call follows here.
        model.getSegments().remove(segment);
        Event<Segment> event = Event.deleted(this,segment,principal,Segment.class,model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/api/model/{modelId}/segmentwithvariablevalues")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<Long> addSegmentWithVariableValues(@PathVariable("modelId")Model model,
                                                         @Valid @RequestBody SegmentWithVariableValues segmentWithVariableValues,
                                                         Principal principal) {
        // The segment is built but not yet saved, so the values attached below point to an unsaved
        // segment.
        Segment segment = new Segment(segmentWithVariableValues.segmentData(), model);
        // Each entry must name a variable of this model that is modelled at segment level.
        // Otherwise a ResponseStatusException ends the request with 400, and because it is
        // unchecked the transaction rolls back, including values added for earlier entries.
        for (VariableValueData variableValueData : segmentWithVariableValues.variableValues()){
            model.getVariableWithID(variableValueData.attachedVariableId()).ifPresentOrElse(
                    variable -> {
                        if (!ModelChecker.inSameModel(model,variable,segment)){
                            throw new ResponseStatusException(BAD_REQUEST);
                        }
                        if (!variable.isModelledAtSegment()){
                            throw new ResponseStatusException(BAD_REQUEST);
                        }
                        // A null value is skipped: no VariableValue is created and no event is
                        // published for it. For example, three entries with one null value give
                        // two value events plus one segment event, all handled by the single
                        // processEvents call at the end.
                        if (variableValueData.value() == null){
                            return;
                        }
                        VariableValue variableValue = new VariableValue(variableValueData,variable);
                        variableValue.setAttachedSegment(segment);
                        variableValue.setEditor(principal.getName());
                        // Values sent through this endpoint get a fixed source label and the
                        // caller's name as editor.
                        variableValue.setSourceFile("Manually registered");
                        variable.getVariableValues().add(variableValue);
                        Event<VariableValue> variableValueEvent = Event.created(this,variableValue,principal,VariableValue.class,model);
                        events.publishCustomEvent(variableValueEvent);
                    },
                    () -> {throw new ResponseStatusException(BAD_REQUEST);}
            );
        }

        // Reached only when every value passed the checks above. The segment is saved here, so
        // the event and the response carry its database id.
        model.getSegments().add(segment);
        entityService.create(Segment.class, segment);
        Event<Segment> segmentEvent = Event.created(this,segment,principal,Segment.class,model);
        events.publishCustomEvent(segmentEvent);
        events.processEvents(principal);
        // The id is read after entityService.create, so it is the database-assigned value.
        return new ResponseEntity<>(segment.getId(), HttpStatus.CREATED);
    }
}
