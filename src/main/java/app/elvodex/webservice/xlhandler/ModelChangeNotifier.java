/*
 * Reads live STOMP subscriptions from the user registry to learn which scenarios of a model are
 * open, and broadcasts calculation results to the scenario topics. Both use one destination
 * scheme: the model topic prefix, the model id, a slash and a scenario number. A calculation sent
 * by updateUsersModel therefore lands on the destinations that fetchScenariosFromUserRegistry
 * counts.
 */
package app.elvodex.webservice.xlhandler;

import app.elvodex.webservice.helpers.CalculationData;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

import static app.elvodex.webservice.securityhelpers.stompInterceptors.TopicSubscriptionInterceptor.TOPIC_MODEL;

/**
 * Knows which scenarios of a model connected users subscribe to, and pushes calculations to them.
 */
@Component
public class ModelChangeNotifier {
    private final SimpUserRegistry simpUserRegistry;
    private final SimpMessagingTemplate messagingTemplate;

    public ModelChangeNotifier(SimpUserRegistry simpUserRegistry, SimpMessagingTemplate messagingTemplate) {
        this.simpUserRegistry = simpUserRegistry;
        this.messagingTemplate = messagingTemplate;
    }

    /**
     * The scenario numbers subscribed to under /topic/model/{modelId}/{n}.
     */
    public Set<Integer> fetchScenariosFromUserRegistry(Long modelId) {
        // The prefix is quoted and the whole destination must match. For model 7, ".../7/2" yields
        // 2, while ".../70/1" and ".../7/2/x" are ignored. Digits beyond the int range make
        // parseInt throw.
        Pattern pattern = Pattern.compile(Pattern.quote(TOPIC_MODEL + modelId + "/") + "(\\d+)");
        // A TreeSet keeps the numbers in ascending order and counts a scenario once, however many
        // sessions subscribe to it.
        Set<Integer> scenarios = new TreeSet<>();
        simpUserRegistry.findSubscriptions(subscription -> subscription.getDestination() != null)
                .forEach(subscription -> {
                    Matcher matcher = pattern.matcher(subscription.getDestination());
                    if (matcher.matches()) {
                        scenarios.add(Integer.parseInt(matcher.group(1)));
                    }
                });
        return scenarios;
    }

    /**
     * The subscribed scenarios and BASE.
     */
    public Set<Integer> getLoadedScenario(Long modelId) {
        Set<Integer> scenarios = fetchScenariosFromUserRegistry(modelId);
        // The set is new on each call, so adding the base scenario's ordinal changes no other
        // result.
        scenarios.add(SCENARIO.BASE.ordinal());
        return scenarios;
    }

    public void updateUsersModel(CalculationData calculationData) {
        // A null calculation sends nothing.
        if (calculationData != null) {
            messagingTemplate.convertAndSend(TOPIC_MODEL + calculationData.getModel().id() + "/" + calculationData.getScenarioNumber(), calculationData);
        }
    }
}
