/*
 * Outgoing user view: id, email, subject and model roles sorted by model name.
 */
package app.elvodex.webservice.user;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public record UserData(Long id, @NotNull String email, String sub, List<SingleModelAccessData> models) {
}
