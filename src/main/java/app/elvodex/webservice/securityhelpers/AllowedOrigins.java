package app.elvodex.webservice.securityhelpers;

import java.util.List;

/**
 * Interface for returning a list of allowed origins for CORS and websocket configuration.
 */
public interface AllowedOrigins
{

	/**
	 * Shared by the REST CORS setup and the STOMP endpoint, so both accept exactly the same
	 * origins.
	 */
	List<String> getAllowedOrigins();

}
