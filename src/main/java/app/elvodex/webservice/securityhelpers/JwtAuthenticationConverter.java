/*
 * Turns a decoded JWT into the application's authentication token. Its authorities come from
 * Spring's JwtGrantedAuthoritiesConverter, and its principal is the UserDetails loaded by the
 * preferred_username claim. SecurityConfig plugs it into the resource-server JWT handling, and
 * WebSocketConfiguration hands it to its connect interceptor.
 */
package app.elvodex.webservice.securityhelpers;

import app.elvodex.webservice.helpers.exceptions.ResourceException;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.stereotype.Component;

@Component
public class JwtAuthenticationConverter implements Converter<Jwt, AbstractAuthenticationToken>
{
	/**
	 * The default converter turns each value of the scope or scp claim into an authority prefixed
	 * with SCOPE_.
	 */
	private final Converter<Jwt, Collection<GrantedAuthority>> jwtGrantedAuthoritiesConverter = new JwtGrantedAuthoritiesConverter();

	@Autowired
	UserDetailsService userDetailsService;

	@Override
	public AbstractAuthenticationToken convert(@NonNull Jwt jwt) throws ResourceException
	{
		Collection<GrantedAuthority> authorities = jwtGrantedAuthoritiesConverter.convert(jwt);

		String emailClaimName = "preferred_username";
		// getClaimAsString returns null when the claim is missing, and that null is then passed to
		// loadUserByUsername.
		String emailClaimValue = jwt.getClaimAsString(emailClaimName);

		UserDetails currentUser;
		try
		{
			currentUser = userDetailsService.loadUserByUsername(emailClaimValue);
		}
		catch(UsernameNotFoundException e)
		{
			// A token whose user cannot be found is refused, so no token is built without a
			// principal.
			throw e;
		}
		// No credentials are kept. The authorities are the JWT scopes, not those held by the
		// loaded UserDetails.
		return new UsernamePasswordAuthenticationToken(currentUser, null, authorities);
	}
}
