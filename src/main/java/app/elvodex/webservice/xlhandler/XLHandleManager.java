/*
 * Keeps one XLInstance per model id, built on first request and reused afterwards, while a sweep
 * every 30 seconds puts to sleep and drops instances that are idle and whose model has no
 * scenarios in the user registry. Lookup and sweep are both synchronized on the manager, so they
 * never run at the same time.
 */
package app.elvodex.webservice.xlhandler;

import app.elvodex.webservice.helpers.poiudf.DateDif;
import app.elvodex.webservice.model.Model;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.formula.WorkbookEvaluator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class XLHandleManager {
    private static final Logger log = LogManager.getLogger(XLHandleManager.class);

    private final Map<Long, XLInstance> xlInstanceByModelId = new ConcurrentHashMap<>();
    private final ModelChangeNotifier modelChangeNotifier;
    private final Duration inactivityThreshold;
    private final CalcDocumentFactoryImpl calcDocumentFactory;
    private volatile boolean isSystemShuttingDown;

    @Autowired
    public XLHandleManager(
            ModelChangeNotifier modelChangeNotifier,
            @Value("${xlinstance.unused.threshold}") int secondsOfInactivityAllowed,
            CalcDocumentFactoryImpl calcDocumentFactory) {
        this.modelChangeNotifier = modelChangeNotifier;
        // The property is read in seconds, so a value of 300 gives a five-minute threshold.
        inactivityThreshold = Duration.ofSeconds(secondsOfInactivityAllowed);
        this.calcDocumentFactory = calcDocumentFactory;
        log.info("Registering additional excel function");
        // Registration is static on WorkbookEvaluator, so DATEDIF applies to every workbook
        // evaluated in the process.
        WorkbookEvaluator.registerFunction("DATEDIF", new DateDif());

        // Once the JVM starts shutting down, lookups return null; the flag is volatile so other
        // threads see it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> isSystemShuttingDown = true));
    }

    @Scheduled(fixedRate = 30, timeUnit = TimeUnit.SECONDS)
    private synchronized void closeUnusedDocuments() {
        xlInstanceByModelId.forEach((modelId, xlInstance) -> {
            // Idleness alone is not enough: a model with scenarios still registered keeps its
            // instance.
            if (xlInstance.isUnusedFor(inactivityThreshold) && modelChangeNotifier.fetchScenariosFromUserRegistry(modelId).isEmpty()) {
                //only close if existing users of this model are zero
                log.debug("Closing model {}", modelId);
                xlInstance.sleep();
                // Removing during forEach is allowed on ConcurrentHashMap.
                xlInstanceByModelId.remove(modelId);
            }
        });
    }

    protected XLInstance createModelInstance(Model model) {
        return new XLInstance(model, calcDocumentFactory.getDocument(), modelChangeNotifier);
    }

    public synchronized ScenarioDataProvider getXLInstanceForModel(Model model) {
        if (isSystemShuttingDown) {
            return null;
        }
        XLInstance xlInstance = xlInstanceByModelId.computeIfAbsent(model.getId(), (l) -> createModelInstance(model));
        // Runs even for a reused instance, so the instance always holds the caller's latest Model
        // object.
        xlInstance.setAttachedModel(model);
        return xlInstance;
    }
}
