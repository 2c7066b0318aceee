package app.elvodex.webservice.securityhelpers;

import app.elvodex.webservice.user.User;
import app.elvodex.webservice.user.UserRepository;

import org.hibernate.Hibernate;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Finds the user of an email. An email never seen before gets a principal over a new, unsaved
 * user, so a first login sees no models instead of an error.
 */
@Service
public class MyUserDetailsService implements UserDetailsService {

    private final UserRepository userRepository;
    private final TransactionTemplate transactionTemplate;

    public MyUserDetailsService(UserRepository userRepository, PlatformTransactionManager transactionManager) {
        this.userRepository = userRepository;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate.setReadOnly(true);
    }

    @Override
    public UserDetails loadUserByUsername(String email) {
        User user = loadUser(email);
        if (user == null) {
            user = new User();
            user.setEmail(email);
        }
        return new MyUserPrincipal(user, this);
    }

    /**
     * The stored user with its roles and their models loaded, so they can be read after the
     * transaction; null when there is none.
     */
    User loadUser(String email) {
        return transactionTemplate.execute(status -> {
            User user = userRepository.findByEmail(email);
            if (user != null) {
                user.getModelRoles().keySet().forEach(Hibernate::initialize);
            }
            return user;
        });
    }
}
