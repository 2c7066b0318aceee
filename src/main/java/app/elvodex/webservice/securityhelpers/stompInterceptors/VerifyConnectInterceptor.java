/*
 * Inspects each inbound STOMP message before it goes on the channel, acting only on CONNECT frames
 * and returning every other message unchanged. For a CONNECT it reads the first native
 * Authorization header, decodes the text after the Bearer prefix with the JwtDecoder, passes the
 * decoded token to the converter, and stores the result as the session's user.
 */
package app.elvodex.webservice.securityhelpers.stompInterceptors;

import app.elvodex.webservice.securityhelpers.JwtAuthenticationConverter;

import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.oauth2.jwt.JwtDecoder;

/**
 * Authenticates a STOMP CONNECT with the bearer token of its Authorization header; the
 * authentication becomes the session's user. No or a bad token refuses the connection.
 */
public class VerifyConnectInterceptor implements ChannelInterceptor {
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";

    private final JwtDecoder jwtDecoder;
    private final JwtAuthenticationConverter jwtAuthenticationConverter;

    public VerifyConnectInterceptor(JwtDecoder jwtDecoder, JwtAuthenticationConverter jwtAuthenticationConverter) {
        this.jwtDecoder = jwtDecoder;
        this.jwtAuthenticationConverter = jwtAuthenticationConverter;
    }

    @Override
    public Message<?> preSend(@NonNull Message<?> message, @NonNull MessageChannel channel) {
        // The accessor is null for a message without STOMP headers, and such a message passes
        // through untouched.
        StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        if (accessor != null && StompCommand.CONNECT.equals(accessor.getCommand())) {
            String authorization = accessor.getFirstNativeHeader(AUTHORIZATION);
            // The prefix check is case-sensitive, so "bearer abc" is refused just like a missing
            // header.
            if (authorization == null || !authorization.startsWith(BEARER)) {
                throw new BadCredentialsException("A bearer token is needed to connect");
            }
            // A token that fails decoding makes decode throw, so the CONNECT fails before setUser
            // runs.
            accessor.setUser(jwtAuthenticationConverter.convert(jwtDecoder.decode(authorization.substring(BEARER.length()))));
        }
        return message;
    }
}
