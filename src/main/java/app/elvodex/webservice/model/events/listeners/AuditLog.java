/*
 * Builds a LogEntry flagged as a model change, stamped with the principal's name and the current
 * local time, and saves it. The instance method only delegates to the static one, which takes the
 * repository as an argument so it can be called without this bean.
 */
package app.elvodex.webservice.model.events.listeners;

import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.logentry.LogEntry;
import app.elvodex.webservice.model.logentry.LogEntryRepository;

import java.security.Principal;
import java.time.LocalDateTime;

import org.springframework.stereotype.Component;

/**
 * Writes one audit entry per change of a model: the action, who made it and when.
 */
@Component
public class AuditLog {

    private final LogEntryRepository logEntryRepository;

    public AuditLog(LogEntryRepository logEntryRepository) {
        this.logEntryRepository = logEntryRepository;
    }

    public void log(Model model, String action, Principal principal) {
        log(logEntryRepository, model, action, principal);
    }

    /**
     * A null principal leaves the username null instead of failing, so the change is still
     * recorded.
     */
    public static void log(LogEntryRepository logEntryRepository, Model model, String action, Principal principal) {
        LogEntry logEntry = LogEntry.builder()
                .attachedModel(model)
                .action(action)
                .username(principal != null ? principal.getName() : null)
                .isModelChange(true)
                .changeDate(LocalDateTime.now())
                .build();
        logEntryRepository.save(logEntry);
    }
}
