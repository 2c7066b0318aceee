package app.elvodex.webservice.model;

import app.elvodex.webservice.helpers.CalculationData;
import app.elvodex.webservice.helpers.exceptions.ResourceException;
import app.elvodex.webservice.user.UserRepository;
import app.elvodex.webservice.xlhandler.SCENARIO;
import app.elvodex.webservice.xlhandler.XLHandleManager;

import jakarta.transaction.Transactional;

import java.security.Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.stereotype.Controller;
import org.springframework.web.server.ResponseStatusException;

/**
 * WebSocket subscription handlers for model data and change logs. Each handler checks access
 * before any data is returned.
 */
@Controller
public class SubscribeController {
    private static final Logger log = LogManager.getLogger(SubscribeController.class);

    private final XLHandleManager handleManager;
    private final ModelRepository modelRepository;
    private final UserRepository userRepository;

    @Autowired
    public SubscribeController(XLHandleManager handleManager, ModelRepository modelRepository, UserRepository userRepository) {
        this.handleManager = handleManager;
        this.modelRepository = modelRepository;
        this.userRepository = userRepository;
    }

    /**
     * A ResponseStatusException thrown by a handler here is sent only to the subscribing user on
     * /topic/errors. The message carries just its reason text.
     */
    @MessageExceptionHandler
    @SendToUser(value = "/topic/errors")
    public String handleExceptions(ResponseStatusException responseStatusException) {
        log.info("SENDING EXCEPTION TO USER");
        return responseStatusException.getReason();
    }

    /**
     * Process a request to subscribe to a given XL Model and data, make sure to return the Data of a given model.
     *
     * @param modelId the ID of the Model
     * @param scenario the number of the scenario
     * @param principal the user requesting access to the model
     * @throws ResponseStatusException if the server couldn't find matching content for the given modelId
     * @return a CalculationData wrapping content of the model at a give scenario
     **/
    @SubscribeMapping("/topic/model/{modelId}/{scenario}")
    @Transactional
    public CalculationData subscribingToModel(
            @DestinationVariable("modelId") final Long modelId,
            @DestinationVariable("scenario") int scenario,
            Principal principal
    ) throws ResponseStatusException {
        // checkAccess already fails when the model does not exist. The later orElse(null) is
        // reached only if the model disappears between the two lookups.
        try {
            checkAccess(principal, modelId);
            return modelRepository.findById(modelId)
                    .map(model -> {
                        log.debug("Preparing data to websocket");
                        // An IllegalArgumentException raised anywhere in this block is reported as
                        // a wrong scenario number with BAD_REQUEST.
                        final CalculationData returnData = handleManager.getXLInstanceForModel(model).getContent(SCENARIO.from(scenario));
                        log.debug("Sending data to websocket");
                        return returnData;
                    }).orElse(null);
        } catch (IllegalArgumentException e) {
            log.error(e);
            throw new ResourceException(HttpStatus.BAD_REQUEST,"Wrong scenarioNumber");
        }
    }

    /**
     * Process a request to subscribe to the changeLog endpoint of a given model.
     * This is used by remote users to be notified of latest changes of the model content.
     *
     * @param modelId the ID of the Model
     * @param principal the user requesting access to the model
     * @throws ResponseStatusException if the server couldn't find matching content for the given modelId
     **/
    @SubscribeMapping("/topic/changelog/{modelId}")
    @Transactional
    public void subscribingToChangeLog(
            @DestinationVariable("modelId") final Long modelId,
            Principal principal
    ) {
        // The action is empty because only the access check matters for this subscription.
        assertAccessAndRun(modelId, principal, () ->{});
        log.debug(principal.getName() + " subscribed to changelog :" + modelId);
    }

    /**
     * Fails with BAD_REQUEST when the model is missing. Fails with UNAUTHORIZED unless one of its
     * users has an email equal to the principal name, ignoring case. principal must be non-null.
     */
    private void checkAccess(Principal principal, Long modelId) throws ResponseStatusException {

        final Model model =
                modelRepository.findById(modelId)
                        .orElseThrow(() ->
                                new ResponseStatusException(HttpStatus.BAD_REQUEST, "Couldn't find the requested model"));
        userRepository.findByModel(model).stream()
                .filter(user -> user.getEmail().equalsIgnoreCase(principal.getName()))
                .findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNAUTHORIZED, "You do not have access to this model"));
    }

    /**
     * The action runs only if checkAccess returns without throwing.
     */
    private void assertAccessAndRun(Long modelId, Principal principal, Runnable action)  {
        checkAccess(principal, modelId);
        action.run();
    }
}
