/*
 * Singleton component that queues change events and turns them into reloads of each model's
 * scenario data, which is obtained from XLHandleManager. Controllers call publishCustomEvent,
 * which queues the event and hands it to Spring's event publisher, and then call processEvents
 * with the same principal. processEvents takes only that principal's queued events. A single event
 * gets a reload chosen by its entity class and kind of change, several events cause one full
 * reload per distinct model, and no events do nothing. All requests share the queue, so events of
 * other principals stay queued.
 */
package app.elvodex.webservice.model.events;

import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.sensitivity.Sensitivity;
import app.elvodex.webservice.model.subarea.SubArea;
import app.elvodex.webservice.model.variablevalue.VariableValue;
import app.elvodex.webservice.xlhandler.ScenarioDataProvider;
import app.elvodex.webservice.xlhandler.XLHandleManager;

import java.security.Principal;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class Events {
    private static final Logger log = LogManager.getLogger(Events.class);
    /**
     * Concurrent queue because all requests share this component; this class removes events from
     * it only in processEvents.
     */
    private final ConcurrentLinkedQueue<Event<?>> eventsToTreat;

    private final ApplicationEventPublisher applicationEventPublisher;

    private final XLHandleManager xlHandleManager;

    @Autowired
    public Events(ApplicationEventPublisher applicationEventPublisher, XLHandleManager xlHandleManager) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.xlHandleManager = xlHandleManager;
        this.eventsToTreat = new ConcurrentLinkedQueue<>();
    }

    public void publishCustomEvent(Event<?> customEvent) {
        log.debug("Publishing custom event. " + customEvent.getParameterClass());
        eventsToTreat.add(customEvent);
        applicationEventPublisher.publishEvent(customEvent);
    }

    public void processEvents(Principal p) {
        log.debug("processing events ");
        // Events are matched by principal name, so events queued by other users wait for those
        // users' own calls.
        List<Event<?>> principalEvents = this.getEventsToTreat().stream().filter(e -> e.getPrincipal().getName().equals(p.getName())).toList();
        if (Objects.equals(principalEvents.size(), 1)) {
            log.debug("Start - Single events detected -> Remaining events" + this.getEventsToTreat().size());
            Event<?> e = principalEvents.get(0);
            log.debug("Event was removed" + this.getEventsToTreat().remove(e));
            if (e != null) {
                // A metadata update gets a light reload whatever its entity class, before the
                // class-based dispatch.
                if (e.isMetadataUpdate()) {
                    this.lightReload(e.getModel());
                } else {
                    // Classes without a case, such as Area, fall through to a full reload that
                    // also clears the cache.
                    switch (e.getParameterClass()) {
                        case "VariableValue":
                            this.onVariableValueEvent(e.getModel(), e);
                            break;
                        case "SubArea":
                            this.onSubAreaEvent(e.getModel(), e);
                            break;
                        case "Sensitivity":
                            this.onSensitivityEvent(e.getModel(), e);
                            break;
                        case "Segment":
                            this.onSegmentEvent(e.getModel(), e);
                            break;
                        default:
                            this.fullReload(e.getModel());
                            break;
                    }
                }
            }
            log.debug("Stop - Single event detected -> Remaining events" + this.getEventsToTreat().size());
        } else if (principalEvents.size() > 1) {
            log.debug("Multiple events detected -> Remaining events" + this.getEventsToTreat().size());
            // Each event is removed from the queue as it is mapped. distinct then merges models
            // that are equal under Model.equals, so two events on one model trigger a single full
            // reload.
            principalEvents.stream().map(e -> {
                this.getEventsToTreat().remove(e);
                return e.getModel();
            }).distinct().forEach(m -> {
                log.debug("Reloading model  " + m.getId());
                this.getInstance(m).clearCacheAndReloadAndUpdateClients();
            });
            log.debug("Multiple events detected -> Remaining events" + this.getEventsToTreat().size());
        }
    }

    public ScenarioDataProvider getInstance(Model model) {
        return this.xlHandleManager.getXLInstanceForModel(model);
    }

    private void lightReload(Model model) {
        this.getInstance(model).reloadAndUpdateClients();
    }

    private void fullReload(Model model) {
        this.getInstance(model).clearCacheAndReloadAndUpdateClients();
    }

    /**
     * A created or updated value is pushed into the scenario data as the new version; a deletion
     * reloads the variable of the old value. Both cases end with a light reload.
     */
    private void onVariableValueEvent(Model model, Event<?> event) {
        if (!event.isDelete()) {
            this.getInstance(model).refreshValue(((VariableValue) event.getNewVersion()).getAttachedVariable(), (VariableValue) event.getNewVersion());
        } else {
            this.getInstance(model).reloadVariableAndUpdateCache(((VariableValue) event.getOldVersion()).getAttachedVariable());
        }
        this.lightReload(model);
    }

    private void onSubAreaEvent(Model model, Event<?> event) {
        if (event.isUpdate()) {
            SubArea oldVersion = (SubArea) event.getOldVersion();
            SubArea newVersion = (SubArea) event.getNewVersion();
            // A full reload is needed only when an update changes whether the sub-area is modelled
            // at segment level; creations and deletions take the light path.
            if (oldVersion.isModelledAtSegment() != newVersion.isModelledAtSegment()) {
                this.fullReload(model);
            } else {
                this.lightReload(model);
            }
        } else {
            this.lightReload(model);
        }
    }

    private void onSensitivityEvent(Model model, Event<?> sensitivityEvent) {
        if (sensitivityEvent.isDelete()) {
            // On delete, cached sensitivity results with the deleted sensitivity's id are removed
            // before the light reload.
            this.getInstance(model).getSensitivityResults()
                    .removeIf(sensitivityResult -> ((Sensitivity) sensitivityEvent.affectedEntity()).getId().equals(sensitivityResult.getId()));
        }
        this.lightReload(model);
    }

    private void onSegmentEvent(Model model, Event<?> segmentEvent) {
        // Creating or deleting a segment needs a full reload, while an update needs only a light
        // one.
        if (segmentEvent.isDelete() || segmentEvent.isCreate()) {
            this.fullReload(model);
        } else {
            this.lightReload(model);
        }
    }

    public ConcurrentLinkedQueue<Event<?>> getEventsToTreat() {
        return this.eventsToTreat;
    }


}
