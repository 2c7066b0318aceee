/*
 * Request body with one email address that must be non-empty and well-formed.
 */
package app.elvodex.webservice.user;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public record Email (@jakarta.validation.constraints.Email @NotEmpty @NotNull String value) {
}
