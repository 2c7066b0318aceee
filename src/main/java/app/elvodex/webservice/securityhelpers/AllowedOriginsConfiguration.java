/*
 * Supplies the AllowedOrigins bean that both SecurityConfig's CORS rules and the websocket
 * endpoint read, choosing the list by the running.env property.
 */
package app.elvodex.webservice.securityhelpers;

import java.util.Arrays;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AllowedOriginsConfiguration
{

	/**
	 * Registered only when running.env is dev; if the property is neither dev nor prod, no
	 * AllowedOrigins bean exists and beans needing one fail to start.
	 */
	@Bean
	@ConditionalOnProperty(name = "running.env", havingValue = "dev")
	public AllowedOrigins devAllowedOrigins()
	{
		return () -> Arrays.asList("http://localhost",
				"http://localhost:3000",
				"https://localhost:3000",
				"http://devhost.example:3000"
		);
	}

	@Bean
	@ConditionalOnProperty(name = "running.env", havingValue = "prod")
	public AllowedOrigins prodAllowedOrigins()
	{
		return () -> Arrays.asList(
				"https://azure.webapp.example",
				"https://demo.webapp.example"
		);
	}

}
