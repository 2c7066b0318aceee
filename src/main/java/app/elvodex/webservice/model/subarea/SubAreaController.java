/*
 * REST endpoints for creating, editing, reordering and deleting the sub-areas of a model's area.
 * Each one runs only after a PreAuthorize check that the principal holds the EDITOR role on the
 * model named in the path. Model, area and sub-areas arrive already resolved from their path ids.
 * Handlers that take existing sub-areas first confirm through ModelChecker that everything shares
 * the model and answer 400 otherwise. They then change the entities, publish an Event and call
 * processEvents with the principal, and the swap also writes an audit log line.
 */
package app.elvodex.webservice.model.subarea;

import app.elvodex.webservice.EntityService;
import app.elvodex.webservice.helpers.ModelChecker;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.area.Area;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.Events;
import app.elvodex.webservice.model.events.listeners.AuditLog;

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

@RestController
public class SubAreaController {

	/**
	 * Audit message filled with the two sub-area names, in the order they appear in the path.
	 */
	private static final String SWAPPED_SUB_AREA_ORDER = "Change order of %s and %s";

	private final EntityService entityService;
	private final AuditLog auditLog;
	private final Events events;

	public SubAreaController(EntityService entityService, AuditLog auditLog, Events events) {
		this.entityService = entityService;
		this.events = events;
		this.auditLog = auditLog;
	}

	@PostMapping("/api/model/{modelId}/area/{areaId}/subarea")
	@PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
	public ResponseEntity<Long> addSubArea(@PathVariable("modelId") Model model, @PathVariable("areaId") Area area,
			@Valid @RequestBody SubAreaData subAreaData, Principal principal) {

		// Built before it is added to the area's list: its id is still 0, so adding it first would
		// let updateWith match it against itself and keep the client's order instead of appending
		// it.
		SubArea subArea = new SubArea(subAreaData, area);

		// Add the subarea to the parent area
		area.getSubAreas().add(subArea);

		// safeCreate yields an empty result on failure, which becomes a 400; on success the
		// created entity's id is returned with 201.
		return entityService.safeCreate(SubArea.class, subArea, model, area)
				.<ResponseEntity<Long>>map(createdSubArea -> {
					Event<SubArea> event = Event.created(this, createdSubArea, principal, SubArea.class, model);
					events.publishCustomEvent(event);
					events.processEvents(principal);
					return new ResponseEntity<>(createdSubArea.getId(), HttpStatus.CREATED);
				}).orElse(ResponseEntity.badRequest().build());
	}

	@PutMapping("/api/model/{modelId}/area/{areaId}/subarea/{subAreaId}")
	@PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
	public ResponseEntity<String> updateSubArea(@PathVariable("modelId") Model model,
			@PathVariable("areaId") Area area, @PathVariable("subAreaId") SubArea subArea,
			@Valid @RequestBody SubAreaData subAreaData, Principal principal) {

		if (!ModelChecker.inSameModel(model, area, subArea))
			return ResponseEntity.badRequest().build();

		// The snapshot is taken before updateWith so the update event can carry the old state;
		// taken afterwards, old and new would be identical.
		SubArea oldSubArea = new SubArea(subArea);

		subArea.updateWith(subAreaData, area);

		Event<SubArea> event = Event.updated(this, oldSubArea, subArea, principal, SubArea.class, model);
		events.publishCustomEvent(event);
		events.processEvents(principal);

		return ResponseEntity.ok(String.valueOf(subArea.getId()));
	}

	@PostMapping("/api/model/{modelId}/area/{areaId}/swap/{subAreaId1}/{subAreaId2}")
	@PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
	public ResponseEntity<String> swapSubAreas(@PathVariable("modelId") Model model, @PathVariable("areaId") Area area,
			@PathVariable("subAreaId1") SubArea subArea1, @PathVariable("subAreaId2") SubArea subArea2,
			Principal principal) {

		if (!ModelChecker.inSameModel(model, area, subArea1, subArea2))
			return ResponseEntity.badRequest().build();

		// Swap the order of the sub areas
		int subArea1OrderBefore = subArea1.getSubAreaOrder();
		subArea1.setSubAreaOrder(subArea2.getSubAreaOrder());
		subArea2.setSubAreaOrder(subArea1OrderBefore);

		// A swap is reported as a light update of the whole model rather than as an update of
		// either sub-area.
		Event<Model> event = Event.lightUpdated(this, model, principal, Model.class, model);
		events.publishCustomEvent(event);
		events.processEvents(principal);
		auditLog.log(area.getAttachedModel(),
				SWAPPED_SUB_AREA_ORDER.formatted(subArea1.getSubAreaName(), subArea2.getSubAreaName()), principal);

		return ResponseEntity.ok().build();
	}

	@DeleteMapping("/api/model/{modelId}/area/{areaId}/subarea/{subAreaId}")
	@PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
	public ResponseEntity<String> deleteArea(@PathVariable("modelId") Model model, @PathVariable("areaId") Area area,
			@PathVariable("subAreaId") SubArea subArea, Principal principal) {

		if (!ModelChecker.inSameModel(model, area, subArea))
			return ResponseEntity.badRequest().build();

		// Ensure no variables are still connected to the subarea
		long numberOfVariablesInSubArea = model.getVariables().stream()
				.filter(variable -> variable.getVariableSubArea().getId() == subArea.getId()).count();
		if (numberOfVariablesInSubArea > 0) {
			return ResponseEntity.badRequest()
					.body("Cannot delete subarea with " + numberOfVariablesInSubArea + " variables still connected to it");
		}

		// Remove the subArea from its parent area
		area.getSubAreas().remove(subArea);
		Event<SubArea> event = Event.deleted(this, subArea, principal, SubArea.class, model);
		events.publishCustomEvent(event);
		events.processEvents(principal);

		return ResponseEntity.ok().build();

	}

}
