package app.elvodex.webservice;

import app.elvodex.webservice.model.logentry.LogEntry;

import jakarta.persistence.PostPersist;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * JPA listener of LogEntry: once an entry is stored, its data goes to the subscribers of
 * /topic/changelog/{modelId}.
 */
@Component
public class LogEntryNotifier {
    public static final String TOPIC_CHANGELOG = "/topic/changelog/";

    // Resolved when an entry is sent, since the JPA listeners are built before the messaging beans.
    private final ObjectProvider<SimpMessagingTemplate> messagingTemplate;

    public LogEntryNotifier(ObjectProvider<SimpMessagingTemplate> messagingTemplate) {
        this.messagingTemplate = messagingTemplate;
    }

    @PostPersist
    public void notifySubscribers(LogEntry logEntry) {
        if (logEntry.getAttachedModel() != null) {
            messagingTemplate.getObject().convertAndSend(TOPIC_CHANGELOG + logEntry.getAttachedModel().getId(), logEntry.asData());
        }
    }
}
