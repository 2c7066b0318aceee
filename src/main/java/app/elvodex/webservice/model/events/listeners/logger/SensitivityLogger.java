/*
 * Logs sensitivity lifecycle events to the audit log, tied to the sensitivity's model and the
 * acting principal. Creation uses the new version and removal uses the old version. Event types
 * outside the switch produce no entry.
 */
package app.elvodex.webservice.model.events.listeners.logger;

import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.listeners.AuditLog;
import app.elvodex.webservice.model.logentry.LogEntryRepository;
import app.elvodex.webservice.model.sensitivity.Sensitivity;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SensitivityLogger {

    private final LogEntryRepository logEntryRepository;

    public SensitivityLogger(LogEntryRepository logEntryRepository) {
        this.logEntryRepository = logEntryRepository;
    }

    @EventListener
    public void onEvent(Event<Sensitivity> event) {
        switch (event.getType()) {
            case CREATED -> AuditLog.log(logEntryRepository, event.getNewVersion().getAttachedModel(), "Added sensitivity " + event.getNewVersion().getSensitivityName(), event.getPrincipal());
            case DELETED -> AuditLog.log(logEntryRepository, event.getOldVersion().getAttachedModel(), "Removed sensitivity " + event.getOldVersion().getSensitivityName(), event.getPrincipal());
            // Updates take the model from the old version but the name from the new version, so a
            // renamed sensitivity appears under its new name.
            case UPDATED, METADATA_UPDATE ->
                    AuditLog.log(logEntryRepository, event.getOldVersion().getAttachedModel(), "Updated sensitivity " + event.getNewVersion().getSensitivityName(), event.getPrincipal());
        }
    }
}
