/*
 * Writes an audit log entry for graph events, attached to the graph's model and to the event's
 * principal. Creation reads the new version, while deletion and updates read the old version. An
 * update is therefore logged under the graph's name from before the change. Event types not listed
 * in the switch write nothing.
 */
package app.elvodex.webservice.model.events.listeners.logger;

import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.listeners.AuditLog;
import app.elvodex.webservice.model.graph.ModelGraph;
import app.elvodex.webservice.model.logentry.LogEntryRepository;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ModelGraphLogger {

    private final LogEntryRepository logEntryRepository;

    public ModelGraphLogger(LogEntryRepository logEntryRepository) {
        this.logEntryRepository = logEntryRepository;
    }

    @EventListener
    public void onEvent(Event<ModelGraph> event) {
        switch (event.getType()) {
            case CREATED -> AuditLog.log(logEntryRepository, event.getNewVersion().getAttachedModel(), "Created graph " + event.getNewVersion().getGraphName(), event.getPrincipal());
            case DELETED -> AuditLog.log(logEntryRepository, event.getOldVersion().getAttachedModel(), "Deleted graph " + event.getOldVersion().getGraphName(), event.getPrincipal());
            // UPDATED and METADATA_UPDATE produce the same entry.
            case UPDATED, METADATA_UPDATE ->
                    AuditLog.log(logEntryRepository, event.getOldVersion().getAttachedModel(), "Updated graph " + event.getOldVersion().getGraphName(), event.getPrincipal());
        }
    }
}
