/*
 * REST endpoints that create, reorder, update and delete areas of a model, each guarded by an
 * EDITOR role check on the model named in the path. Create, update and delete change the model's
 * area list or the area itself, publish an Event through Events, and then call processEvents for
 * the same principal so the model's scenario data is reloaded. The swap endpoint instead saves
 * both areas with updateAll and writes an audit log entry. Class-level @Transactional wraps each
 * handler in a transaction.
 */
package app.elvodex.webservice.model.area;

import app.elvodex.webservice.EntityService;
import app.elvodex.webservice.helpers.ModelChecker;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.Events;
import app.elvodex.webservice.model.events.listeners.AuditLog;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.security.Principal;
import java.util.Arrays;

import org.springframework.data.util.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Transactional
public class AreaController {

    /**
     * Filled with the names of the two swapped areas, in path order.
     */
    private static final String SWAPPED_ORDER = "Changed order of zone %s and %s";
    private final AuditLog auditLog;
    private final EntityService entityService;

    private final Events events;

    public AreaController(AuditLog auditLog, EntityService entityService, Events events) {
        this.auditLog = auditLog;
        this.entityService = entityService;
        this.events = events;
    }

    @PostMapping("/api/model/{modelId}/area")
    @PreAuthorize("authentication.principal.hasModelRole(#existingModel,'EDITOR')")
    public ResponseEntity<Long> createArea(@PathVariable("modelId") Model existingModel,
                                            @Valid @RequestBody AreaData area, Principal principal) {
        // Built before the add, so its order counts only the areas already present.
        Area newArea = new Area(area, existingModel);
        existingModel.getAreas().add(newArea);
        entityService.safeCreate(Area.class, newArea);
        Event<Area> areaEvent =   Event.created(this, newArea, principal, Area.class, existingModel);
        this.events.publishCustomEvent(areaEvent);
        this.events.processEvents(principal);
        return new ResponseEntity<>(newArea.getId(), HttpStatus.CREATED);
    }

    @PostMapping("/api/model/{modelId}/swap/{areaId}/{newAreaId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> swapAreaOrder(@PathVariable("modelId") Model model,
                                                @PathVariable("areaId") Area area,
                                                @PathVariable("newAreaId") Area newArea,
                                                Principal principal) {
        // Snapshots are taken before any order changes, so updateAll receives each area's state
        // before and after the swap.
        Area oldArea = new Area(area);
        Area oldSecondArea = new Area(newArea);
        // Answers 400 unless both areas belong to the model in the path.
        if (!ModelChecker.inSameModel(model, area, newArea)) {
            return ResponseEntity.badRequest().build();
        }

        // Swaps the two order values through a temporary: areas at orders 2 and 5 end up at 5 and
        // 2.
        int areaOrderBefore = area.getAreaOrder();
        area.setAreaOrder(newArea.getAreaOrder());
        newArea.setAreaOrder(areaOrderBefore);

        entityService.updateAll(Area.class, Arrays.asList(Pair.of(oldArea, area), Pair.of(oldSecondArea, newArea)));

        this.auditLog.log(area.getAttachedModel(), String.format(SWAPPED_ORDER, area.getAreaName(), newArea.getAreaName()),principal);
        return ResponseEntity.ok().build();
    }

    @PutMapping("api/model/{modelId}/area/{areaId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> updateArea(@PathVariable("modelId") Model model,
                                             @PathVariable("areaId") Area existingArea,
                                             @Valid @RequestBody AreaData areaData,
                                             Principal principal) {
        // Taken before updateFrom, otherwise the event's old version would already hold the new
        // name and description.
        Area oldArea = new Area(existingArea);
        if (!ModelChecker.inSameModel(model, existingArea)) {
            return ResponseEntity.badRequest().build();
        }
        existingArea.updateFrom(areaData);
        // Old and new are different objects and Area does not override equals, so this counts as a
        // plain update rather than a metadata update. Events has no case for the class name Area,
        // so it does a full reload when this is the principal's only pending event.
        Event<Area> areaEvent =   Event.updated(this, oldArea, existingArea, principal, Area.class, model);
        this.events.publishCustomEvent(areaEvent);
        this.events.processEvents(principal);
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/api/model/{modelId}/area/{areaId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> deleteArea(@PathVariable("modelId") Model model,
                                             @PathVariable("areaId") Area area,
                                             Principal principal) {

        // Deletion is refused with 400 and a message in any of these cases, checked in this order:
        // the area belongs to another model, it still has sub-areas, any of the model's variables
        // refers to it, or it is missing from the model's area list.
        if (!ModelChecker.inSameModel(model, area)) {
            return ResponseEntity.badRequest().build();
        }
        if (!area.getSubAreas().isEmpty()) {
            return ResponseEntity.badRequest()
                    .body("This area cannot be deleted as there are "+area.getSubAreas().size()+" subareas in this area. Please remove them prior to removing this area.");

        }
        if(model.getVariables().stream().anyMatch(v-> v.getVariableAreaId().equals(area.getId()))){
            return ResponseEntity.badRequest()
                    .body("This area cannot be deleted as there are "+
                            model.getVariables().stream().filter(v-> v.getVariableAreaId().equals(area.getId())).count()+" variables in this area. Please remove them prior to removing this area.");
        }
        if(!model.getAreas().contains(area)){
            return ResponseEntity.badRequest().body("This area cannot be found in this model");
        }
        // Only the model's list changes here; the area object itself goes into the deleted event
        // as its old version.
        model.getAreas().remove(area);

        Event<Area> areaEvent =   Event.deleted(this, area, principal, Area.class, model);
        this.events.publishCustomEvent(areaEvent);
        this.events.processEvents(principal);
        return ResponseEntity.ok("Area was deleted correctly");
    }

}
