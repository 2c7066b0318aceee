/*
 * Writes an audit entry when a model is created or updated, attaching the entry to the model
 * itself and to the event's principal. Both cases use the new version's name. Deletions and any
 * other event types fall through the switch and are not logged here.
 */
package app.elvodex.webservice.model.events.listeners.logger;

import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.listeners.AuditLog;
import app.elvodex.webservice.model.logentry.LogEntryRepository;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ModelLogger {

    private final LogEntryRepository logEntryRepository;

    public ModelLogger(LogEntryRepository logEntryRepository) {
        this.logEntryRepository = logEntryRepository;
    }

    @EventListener
    public void onEvent(Event<Model> event) {
        switch (event.getType()) {
            case CREATED -> AuditLog.log(logEntryRepository, event.getNewVersion(), "Added model " + event.getNewVersion().getName(), event.getPrincipal());
            case UPDATED, METADATA_UPDATE ->
                    AuditLog.log(logEntryRepository, event.getNewVersion(), "Updated model " + event.getNewVersion().getName(), event.getPrincipal());
        }
    }
}
