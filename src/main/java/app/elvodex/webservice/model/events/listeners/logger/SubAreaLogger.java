/*
 * Logs subarea creation, removal and updates, reaching the owning model through the subarea's
 * attached area. The message text comes from the format templates below, filled with the subarea's
 * name. Creation uses the new version, removal uses the old version, and updates mix the two: the
 * model comes from the old version and the name from the new.
 */
package app.elvodex.webservice.model.events.listeners.logger;

import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.events.listeners.AuditLog;
import app.elvodex.webservice.model.logentry.LogEntryRepository;
import app.elvodex.webservice.model.subarea.SubArea;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SubAreaLogger {
    /**
     * Each template has a single %s placeholder, which String.format fills with the subarea name.
     */
    private static final String ADDED_SUBAREA = "Added subarea %s";
    private static final String UPDATED_SUBAREA = "Updated subarea %s";
    private static final String REMOVED_SUB_AREA = "Removed sub area %s";

    private final LogEntryRepository logEntryRepository;

    public SubAreaLogger(LogEntryRepository logEntryRepository) {
        this.logEntryRepository = logEntryRepository;
    }

    @EventListener
    public void onEvent(Event<SubArea> event) {
        switch (event.getType()) {
            case CREATED -> AuditLog.log(logEntryRepository, event.getNewVersion().getAttachedArea().getAttachedModel(), String.format(ADDED_SUBAREA
                    , event.getNewVersion().getSubAreaName()), event.getPrincipal());
            case DELETED -> AuditLog.log(logEntryRepository, event.getOldVersion().getAttachedArea().getAttachedModel(), String.format(REMOVED_SUB_AREA
                    , event.getOldVersion().getSubAreaName()), event.getPrincipal());
            case UPDATED, METADATA_UPDATE ->
                    AuditLog.log(logEntryRepository, event.getOldVersion().getAttachedArea().getAttachedModel(), String.format(UPDATED_SUBAREA
                            , event.getNewVersion().getSubAreaName()), event.getPrincipal());
        }
    }
}
