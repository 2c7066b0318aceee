/*
 * One row with a user's id, email and role on a single model.
 */
package app.elvodex.webservice.user;

import jakarta.validation.constraints.NotNull;

public record UserAccessData(Long id, @NotNull String email, User.MODEL_ROLE role) {
}
