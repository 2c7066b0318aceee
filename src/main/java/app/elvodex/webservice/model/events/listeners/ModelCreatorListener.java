/*
 * Reacts to model events, but only to CREATED ones: it looks up the user whose email is the
 * principal's name and builds a new, unsaved user when there is none. That user then gets the
 * ADMIN role on the new model and is saved, which also stores a new user.
 */
package app.elvodex.webservice.model.events.listeners;

import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.user.User;
import app.elvodex.webservice.user.UserRepository;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * The user who creates a model becomes its ADMIN; an email never seen before gets its user then.
 */
@Component
public class ModelCreatorListener {

    private final UserRepository userRepository;

    public ModelCreatorListener(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @EventListener
    public void onEvent(Event<Model> event) {
        // Update and delete events of models are ignored.
        if (event.getType() == Event.EVENT_TYPE.CREATED) {
            User user = userRepository.findByEmail(event.getPrincipal().getName());
            if (user == null) {
                user = new User();
                user.setEmail(event.getPrincipal().getName());
            }
            user.addModel(event.getNewVersion(), User.MODEL_ROLE.ADMIN);
            userRepository.save(user);
        }
    }
}
