/*
 * Builds the HTTP security setup: an OAuth2 resource server whose JWTs are mapped to users by
 * JwtAuthenticationConverter, CORS rules taken from the AllowedOrigins bean, and an injectable
 * AuthenticationManager. It also enables method security for @Secured and JSR-250 annotations,
 * along with scheduling.
 */
package app.elvodex.webservice.securityhelpers;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true, jsr250Enabled = true)
@EnableScheduling
public class SecurityConfig
{

	@Bean
	public AuthenticationManager authenticationManager(AuthenticationConfiguration authConfig) throws Exception
	{
		// Exposes the manager Spring builds from its authentication configuration, so other beans
		// can inject it.
		return authConfig.getAuthenticationManager();
	}

	@Bean
	public SecurityFilterChain filterChain(HttpSecurity http, JwtAuthenticationConverter jwtAuthenticationConverter) throws Exception
	{
		return http
				.csrf(AbstractHttpConfigurer::disable)
				.cors(Customizer.withDefaults())
				.formLogin(AbstractHttpConfigurer::disable)
				.logout(AbstractHttpConfigurer::disable)
				.anonymous(AbstractHttpConfigurer::disable)
				.sessionManagement(sessionManagement -> sessionManagement
						.sessionCreationPolicy(SessionCreationPolicy.NEVER)
				)
				.authorizeHttpRequests(authorizeHttpRequests -> authorizeHttpRequests
						.requestMatchers("/actuator/**").permitAll()
						.requestMatchers("/api/searchcompany").permitAll()
						.requestMatchers("/api/**").authenticated()
						.requestMatchers("/**").permitAll()
				)
				.oauth2ResourceServer(oauth2 -> oauth2.jwt(jwt -> jwt
						.jwtAuthenticationConverter(jwtAuthenticationConverter))
				)
				.build();
	}

	@Bean
	public CorsConfigurationSource corsConfigurationSource(AllowedOrigins allowedOrigins)
	{

		CorsConfiguration configuration = new CorsConfiguration();
		// The list is read once at startup. With allowCredentials true, Spring refuses a "*"
		// origin, so each origin must be named.
		configuration.setAllowedOrigins(allowedOrigins.getAllowedOrigins());
		configuration.setAllowedMethods(Arrays.asList("HEAD", "GET", "POST", "PUT", "DELETE", "PATCH"));
		configuration.setAllowCredentials(true);
		configuration.setAllowedHeaders(Arrays.asList("Authorization", "Cache-Control", "Content-Type"));
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		// The same rules apply to every path, and cors(withDefaults) in the filter chain picks up
		// this bean.
		source.registerCorsConfiguration("/**", configuration);
		return source;
	}

}
