/*
 * Checks STOMP SUBSCRIBE frames before they reach the broker, and lets other commands pass through
 * unchanged. A destination under the model or changelog prefix must match the pattern, carry a
 * positive model id the user can read, and may carry a scenario number that must be known. The
 * error topic prefix passes without checks. Every other destination is refused with an
 * IllegalArgumentException, which stops the frame.
 */
package app.elvodex.webservice.securityhelpers.stompInterceptors;

import app.elvodex.webservice.helpers.exceptions.ResourceException;
import app.elvodex.webservice.securityhelpers.MyUserPrincipal;
import app.elvodex.webservice.xlhandler.SCENARIO;

import java.security.Principal;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public class TopicSubscriptionInterceptor implements ChannelInterceptor {
    private static final Logger log = LogManager.getLogger(TopicSubscriptionInterceptor.class);

    public static final String TOPIC_MODEL = "/topic/model/";
    public final String TOPIC_CHANGELOG = "/topic/changelog/";

    /**
     * Group 2 is the model id and group 5 the optional scenario; for example /topic/changelog/12/3
     * gives 12 and 3, and /topic/model/12/ gives 12 and an empty group 5.
     */
    final String REGEX = "(\\/topic\\/model\\/|\\/topic\\/changelog\\/)([0-9]*)((\\/)([0-9]*))?";
    final String[] topicsRequiringValidation = new String[]{
            TOPIC_MODEL,
            TOPIC_CHANGELOG,
    };
    /**
     * These prefixes skip the permission check, and because matching uses startsWith, longer
     * destinations under them pass too.
     */
    final String[] otherTopics = new String[]{
            "/user/topic/errors"
    };

    @Override
    public Message<?> preSend(@NonNull Message<?> message, @NonNull MessageChannel channel) {
        StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(message);

        if (StompCommand.SUBSCRIBE.equals(headerAccessor.getCommand())) {
            // A SUBSCRIBE without a destination throws NullPointerException from requireNonNull
            // below, outside the try, so it is not turned into a permission error.
            log.debug("Checking " + headerAccessor.getCommand() + " -> " + headerAccessor.getDestination());
            // The prefix must start the destination.
            if (Arrays.stream(topicsRequiringValidation).anyMatch(t -> Objects.requireNonNull(headerAccessor.getDestination()).startsWith(t))) {
                Principal userPrincipal = headerAccessor.getUser();
                log.debug(userPrincipal);
                try {
                    assert userPrincipal != null;
                    // A principal that is not a UsernamePasswordAuthenticationToken wrapping a
                    // MyUserPrincipal fails this cast and ends in the generic catch, so the
                    // subscription is denied.
                    MyUserPrincipal mp = (MyUserPrincipal) ((UsernamePasswordAuthenticationToken) userPrincipal).getPrincipal();
                    log.debug(mp.getUsername());

                    // Stays 0 when the pattern does not match the whole destination, and 0 fails
                    // the permission check, so an unmatched destination is denied.
                    Long modelId = 0L;
                    Pattern pattern = Pattern.compile(REGEX);
                    Matcher matcher = pattern.matcher(headerAccessor.getDestination());
                    if (matcher.matches()) {
                        // An empty id, as in /topic/model/, or one too large for a long makes
                        // parseLong throw NumberFormatException, which the first catch answers
                        // with BAD_REQUEST.
                        modelId = Long.parseLong(matcher.group(2));
                        // groupCount is always 5 for this pattern, so only the group 3 null check
                        // decides whether a scenario was given.
                        if (matcher.groupCount() > 3 && matcher.group(3) != null) {
                            int scenarioNumber = Integer.parseInt(matcher.group(5));
                            // Validates the scenario number; throws for unknown scenarios
                            SCENARIO.from(scenarioNumber);
                        }
                    }
                    if (modelId <= 0 || !mp.hasModelRole(modelId, "READER")) {
                        throw new IllegalArgumentException("No permission for this topic");
                    }

                    log.debug("Successful subscription");
                } catch (NumberFormatException nfe) {
                    log.debug(nfe);
                    throw new ResourceException(HttpStatus.BAD_REQUEST, "Unable to find the model to subscribe to");
                } catch (Exception ex) {
                    log.debug(ex);
                    throw new IllegalArgumentException("No permission for this topic");
                }
            } else if (Arrays.stream(otherTopics).noneMatch(t -> Objects.requireNonNull(headerAccessor.getDestination()).startsWith(t))) {
                log.debug("Requested subscription " + headerAccessor.getDestination() + " is not recognized by the topic interceptor");
                throw new IllegalArgumentException("Requested topic does not exits");
            }
        }
        return message;
    }
}
