package app.elvodex.webservice.helpers.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Unchecked error answered with the given status and reason.
 */
public class ResourceException extends ResponseStatusException {

    public ResourceException(HttpStatus status, String reason) {
        super(status, reason);
    }
}
