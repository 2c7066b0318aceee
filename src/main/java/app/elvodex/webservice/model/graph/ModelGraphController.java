/*
 * REST endpoints that add, change and remove the charts of a model, each allowed only to a caller
 * with the EDITOR role on the model in the path. Each successful change publishes an Event
 * describing it and then calls processEvents for the principal, all inside one transaction per
 * request. Update and delete first check that the graph in the path belongs to the model in the
 * path and answer 400 otherwise.
 */
package app.elvodex.webservice.model.graph;

import app.elvodex.webservice.EntityService;
import app.elvodex.webservice.helpers.ModelChecker;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.Events;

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

@RestController
@Transactional
public class ModelGraphController {
    private final EntityService entityService;
    private final Events events;

    public ModelGraphController(EntityService entityService, Events events) {
        this.entityService = entityService;
        this.events = events;
    }

    @PostMapping("/api/model/{modelId}/graph")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<Long> addGraph(@PathVariable("modelId") Model model,
                                         @Valid @RequestBody ModelGraphData modelGraphData, Principal principal) {
        ModelGraph modelGraph = new ModelGraph(modelGraphData, model);
        // The graph is added to the model's list before saving, so the model already holds it when
        // the created event is processed.
        model.getGraphs().add(modelGraph);
        // An empty result from safeCreate becomes a bare 400 and no event is published.
        return entityService.safeCreate(ModelGraph.class, modelGraph)
                .map(createdGraph -> {
                    Event<ModelGraph> event = Event.created(this, createdGraph, principal, ModelGraph.class, model);
                    events.publishCustomEvent(event);
                    events.processEvents(principal);
                    // The body is the id the database generated for the new graph.
                    return new ResponseEntity<>(createdGraph.getId(), HttpStatus.CREATED);
                })
                .orElse(ResponseEntity.badRequest().build());
    }

    @PutMapping("/api/model/{modelId}/graph/{graphId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> updateGraph(@PathVariable("modelId") Model model,
                                              @PathVariable("graphId") ModelGraph existingGraph,
                                              @Valid @RequestBody ModelGraphData modelGraphData, Principal principal) {
        // Without this check, an editor of one model could change a graph of another model by
        // naming it under their own model id.
        if (!ModelChecker.inSameModel(model, existingGraph)) {
            return ResponseEntity.badRequest().build();
        }
        // The copy is taken before updateWith changes the graph, so the event carries the old and
        // the new state; the copy has no id.
        ModelGraph oldGraph = new ModelGraph(existingGraph);
        existingGraph.updateWith(modelGraphData);
        Event<ModelGraph> event = Event.updated(this, oldGraph, existingGraph, principal, ModelGraph.class, model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
        return ResponseEntity.ok(String.valueOf(existingGraph.getId()));
    }

    @DeleteMapping("/api/model/{modelId}/graph/{graphId}")
    @PreAuthorize("authentication.principal.hasModelRole(#model,'EDITOR')")
    public ResponseEntity<String> deleteGraph(@PathVariable("modelId") Model model,
                                              @PathVariable("graphId") ModelGraph modelGraph, Principal principal) {
        if (!ModelChecker.inSameModel(model, modelGraph)) {
            return ResponseEntity.badRequest().build();
        }
        // No repository delete is called; the graph is only removed from the model's list before
        // the event is published.
        model.getGraphs().remove(modelGraph);
        Event<ModelGraph> event = Event.deleted(this, modelGraph, principal, ModelGraph.class, model);
        events.publishCustomEvent(event);
        events.processEvents(principal);
        return ResponseEntity.ok().build();
    }
}
