/*
 * Defines two WebClient beans that call an external API with OAuth2 client-credentials tokens, one
 * for an analysis audience and one for a datasets audience. Each bean wires the same chain: a
 * token response client whose request converter adds an audience form parameter, a
 * client-credentials provider using that client, an authorized-client manager using that provider,
 * and a servlet filter function that gets the token and attaches it to each outgoing request. The
 * two beans differ only in the audience access point and the default client registration id.
 * Because both beans have the type WebClient, injection points have to pick one by bean name or
 * qualifier.
 */
package app.elvodex.webservice.enin;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.RequestEntity;
import org.springframework.security.oauth2.client.ClientCredentialsOAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.endpoint.DefaultClientCredentialsTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequestEntityConverter;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.client.web.reactive.function.client.ServletOAuth2AuthorizedClientExchangeFilterFunction;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
@ComponentScan(basePackageClasses = EninAPIService.class)
public class WebClientConfig {

    /**
     * The registration id set below must match a registration the ClientRegistrationRepository can
     * resolve, or token retrieval fails for requests made with this client.
     */
    @Bean
    public WebClient webClientAnalysis(ClientRegistrationRepository clientRegistrationRepository,
                                       OAuth2AuthorizedClientRepository authorizedClientRepository) {

        var clientCredentialsTokenResponseClient =
                new DefaultClientCredentialsTokenResponseClient();
        // Without this converter the token request would carry only the standard
        // client-credentials parameters and no audience.
        clientCredentialsTokenResponseClient.setRequestEntityConverter(parametersConverterRequest("analysis"));

        var clientCredentialsOAuth2AuthorizedClientProvider =
                new ClientCredentialsOAuth2AuthorizedClientProvider();
        clientCredentialsOAuth2AuthorizedClientProvider.setAccessTokenResponseClient(clientCredentialsTokenResponseClient);

        var authorizedClientManager =
                new DefaultOAuth2AuthorizedClientManager(clientRegistrationRepository, authorizedClientRepository);
        // The manager is limited to the client-credentials provider, so it obtains tokens for the
        // client itself rather than through a user login.
        authorizedClientManager.setAuthorizedClientProvider(clientCredentialsOAuth2AuthorizedClientProvider);

        ServletOAuth2AuthorizedClientExchangeFilterFunction oauth2Client =
                new ServletOAuth2AuthorizedClientExchangeFilterFunction(authorizedClientManager);
        // Requests that do not name a registration use this one, so callers of this bean need not
        // set one per request.
        oauth2Client.setDefaultClientRegistrationId("eninAnalysis");

        return WebClient.builder()
                .filter(oauth2Client)
                .build();
    }

    @Bean
    public WebClient webClientDataset(ClientRegistrationRepository clientRegistrationRepository,
                                      OAuth2AuthorizedClientRepository authorizedClientRepository) {

        var clientCredentialsTokenResponseClient =
                new DefaultClientCredentialsTokenResponseClient();
        clientCredentialsTokenResponseClient.setRequestEntityConverter(parametersConverterRequest("datasets"));

        var clientCredentialsOAuth2AuthorizedClientProvider =
                new ClientCredentialsOAuth2AuthorizedClientProvider();
        clientCredentialsOAuth2AuthorizedClientProvider.setAccessTokenResponseClient(clientCredentialsTokenResponseClient);

        var authorizedClientManager =
                new DefaultOAuth2AuthorizedClientManager(clientRegistrationRepository, authorizedClientRepository);
        authorizedClientManager.setAuthorizedClientProvider(clientCredentialsOAuth2AuthorizedClientProvider);

        ServletOAuth2AuthorizedClientExchangeFilterFunction oauth2Client =
                new ServletOAuth2AuthorizedClientExchangeFilterFunction(authorizedClientManager);
        oauth2Client.setDefaultClientRegistrationId("eninDatasets");

        return WebClient.builder()
                .filter(oauth2Client)
                .build();
    }

    /**
     * Builds the audience value by appending the access point to a fixed base address; set
     * replaces any audience already present, so the parameter holds exactly one value.
     */
    private static Converter<OAuth2ClientCredentialsGrantRequest, MultiValueMap<String, String>> parametersConverterMap(String audienceAccessPoint)
    {
        return grantRequest -> {
            MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
            parameters.set("audience", "https://api.enin.ai/" + audienceAccessPoint);
            return parameters;
        };
    }

    private static Converter<OAuth2ClientCredentialsGrantRequest, RequestEntity<?>> parametersConverterRequest(String audienceAccessPoint)
    {
        return grantRequest -> {

            // A fresh converter is made for each token request, and adding the parameters
            // converter merges the audience into the default grant parameters instead of replacing
            // them.
            OAuth2ClientCredentialsGrantRequestEntityConverter requestEntityConverter =
                    new OAuth2ClientCredentialsGrantRequestEntityConverter();
            requestEntityConverter.addParametersConverter(parametersConverterMap(audienceAccessPoint));
            return requestEntityConverter.convert(grantRequest);
        };
    }
}
