/*
 * Records segment creation, removal and updates in the audit log, under the segment's model and
 * the event's principal. Created entries read the new version, and removed entries read the old
 * version.
 */
package app.elvodex.webservice.model.events.listeners.logger;

import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.listeners.AuditLog;
import app.elvodex.webservice.model.logentry.LogEntryRepository;
import app.elvodex.webservice.model.segment.Segment;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SegmentLogger {

    private final LogEntryRepository logEntryRepository;

    public SegmentLogger(LogEntryRepository logEntryRepository) {
        this.logEntryRepository = logEntryRepository;
    }

    @EventListener
    public void onEvent(Event<Segment> event) {
        switch (event.getType()) {
            case CREATED -> AuditLog.log(logEntryRepository, event.getNewVersion().getAttachedModel(), "Added segment " + event.getNewVersion().getSegmentName(), event.getPrincipal());
            case DELETED -> AuditLog.log(logEntryRepository, event.getOldVersion().getAttachedModel(), "Removed segment " + event.getOldVersion().getSegmentName(), event.getPrincipal());
            // The model is taken from the old version and the name from the new one, so a renamed
            // segment is logged under its new name.
            case UPDATED, METADATA_UPDATE ->
                    AuditLog.log(logEntryRepository, event.getOldVersion().getAttachedModel(), "Updated segment " + event.getNewVersion().getSegmentName(), event.getPrincipal());
        }
    }
}
