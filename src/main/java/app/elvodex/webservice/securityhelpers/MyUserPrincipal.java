package app.elvodex.webservice.securityhelpers;

import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.user.User;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in user. Role checks read the user's roles as stored when the check runs, so a
 * principal kept by a STOMP session sees roles granted after it connected.
 */
public class MyUserPrincipal implements UserDetails {

    private final User user;
    private final transient MyUserDetailsService userDetailsService;

    public MyUserPrincipal(User user, MyUserDetailsService userDetailsService) {
        this.user = user;
        this.userDetailsService = userDetailsService;
    }

    private User currentUser() {
        User storedUser = userDetailsService.loadUser(user.getEmail());
        return storedUser != null ? storedUser : user;
    }

    public boolean hasModelRole(Model model, String role) {
        return model != null && hasModelRole(model.getId(), role);
    }

    public boolean hasModelRole(Long modelId, String role) {
        return modelId != null && currentUser().validateRole(role, modelId, false);
    }

    public boolean canUnlock(Model model, String role) {
        return model != null && currentUser().validateRole(role, model.getId(), true);
    }

    /**
     * -1 means no template; any other template needs a role on that model.
     */
    public boolean hasAccessToTemplate(Long templateId) {
        return Objects.equals(templateId, -1L) || (templateId != null && currentUser().getModelRoleWithModelId(templateId) != null);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return List.of(new SimpleGrantedAuthority("ROLE_User"));
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getUsername() {
        return user.getEmail();
    }
}
