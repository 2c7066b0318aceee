/*
 * Authenticates PreAuthenticatedAuthenticationToken requests by treating the principal as a
 * username, loading it from the user details service and returning a username-password token. That
 * token has the loaded UserDetails as principal, the original credentials kept as modelId, and a
 * single ROLE_User authority. Spring's provider manager checks supports before calling
 * authenticate, so other token types never reach it.
 */
package app.elvodex.webservice.securityhelpers;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationProvider implements AuthenticationProvider
{
	private static final Logger log = LogManager.getLogger(CustomAuthenticationProvider.class);

	@Autowired
	UserDetailsService myUserDetailsService;

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException
	{
		log.debug("Authenticate: Checking user {}, is authenticated: {}", authentication.getName(), authentication.isAuthenticated());
		// Both casts assume String values; a principal or credential of another type throws
		// ClassCastException here.
		String customToken = (String) authentication.getPrincipal();
		String modelId = (String) authentication.getCredentials();
		return getValidationToken(customToken, modelId);
	}

	/**
	 * A null username or a null user both end in AuthenticationCredentialsNotFoundException. Any
	 * exception from loadUserByUsername, such as UsernameNotFoundException, passes through
	 * unchanged.
	 */
	private Authentication getValidationToken(String username, String modelId)
	{
		Collection<SimpleGrantedAuthority> grantedAuthorities = new ArrayList<>();
		if(username != null)
		{
			UserDetails currentUser = myUserDetailsService.loadUserByUsername(username);
			if(currentUser != null)
			{
				grantedAuthorities.add(new SimpleGrantedAuthority("ROLE_User"));
				// The three-argument constructor marks the returned token as authenticated.
				return new UsernamePasswordAuthenticationToken(currentUser, modelId, grantedAuthorities);
			}
		}
		throw new AuthenticationCredentialsNotFoundException("Couldn't find a user");
	}

	@Override
	public boolean supports(Class<?> authentication)
	{
		// This is an exact class match, so subclasses of PreAuthenticatedAuthenticationToken are
		// not supported.
		return (PreAuthenticatedAuthenticationToken.class.equals(authentication));
	}

}
