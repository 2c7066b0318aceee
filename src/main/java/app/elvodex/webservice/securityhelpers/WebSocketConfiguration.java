/*
 * Sets up STOMP messaging over a SockJS endpoint at /events, limited to the same origins as CORS,
 * with an in-memory simple broker for destinations under /topic. Each inbound client message
 * passes through two interceptors. The first is given the JWT decoder and the converter used for
 * the REST API, and the second handles topic subscriptions. The @Order near highest precedence
 * sorts this configurer ahead of those with a larger order value.
 */
package app.elvodex.webservice.securityhelpers;

import app.elvodex.webservice.securityhelpers.stompInterceptors.TopicSubscriptionInterceptor;
import app.elvodex.webservice.securityhelpers.stompInterceptors.VerifyConnectInterceptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * Configuration and setup of StompClient subscription and publications.
 * Connection is authenticated with the same Jwt token used on the REST API.
 */
@Component
@Configuration
@EnableWebSocketMessageBroker
@Order(Ordered.HIGHEST_PRECEDENCE + 99)
public class WebSocketConfiguration implements WebSocketMessageBrokerConfigurer
{
	private static final Logger log = LogManager.getLogger(WebSocketConfiguration.class);

	/**
	 * Only destinations starting with this prefix are routed to the simple broker.
	 */
	private static final String MESSAGE_PREFIX = "/topic";
	private final JwtDecoder jwtDecoder;
	private final JwtAuthenticationConverter jwtAuthenticationConverter;
	private final AllowedOrigins allowedOrigins;
	@Autowired
	public WebSocketConfiguration(JwtDecoder jwtDecoder, JwtAuthenticationConverter jwtAuthenticationConverter,
	                              AllowedOrigins allowedOrigins)
	{
		this.jwtDecoder = jwtDecoder;
		this.jwtAuthenticationConverter = jwtAuthenticationConverter;
		this.allowedOrigins = allowedOrigins;
	}

	@Override
	public void registerStompEndpoints(StompEndpointRegistry registry)
	{
		// The origin list is copied into an array once, at registration, so later changes to the
		// bean's list do not affect the endpoint.
		registry.addEndpoint("/events")
				.setAllowedOrigins(allowedOrigins.getAllowedOrigins().toArray(new String[0]))
				.withSockJS();
	}

	@Override
	public void configureMessageBroker(MessageBrokerRegistry registry)
	{
		registry.enableSimpleBroker(MESSAGE_PREFIX);
	}

	@Override
	public void configureClientInboundChannel(ChannelRegistration registration)
	{
		// Both interceptors are created here rather than taken from Spring as beans. They run in
		// the listed order, so VerifyConnectInterceptor sees each inbound message before
		// TopicSubscriptionInterceptor does.
		registration.interceptors(
				new VerifyConnectInterceptor(jwtDecoder, jwtAuthenticationConverter),
				new TopicSubscriptionInterceptor()
		);
	}

}
