/*
 * Sets up a servlet resource server that accepts opaque bearer tokens and validates them against
 * an introspection endpoint, ordered ahead of Spring Boot's own resource-server
 * auto-configuration. Both beans read their settings from the Environment when they are created.
 * The resolver bean controls whether a token may also be read from a form body or a query
 * parameter, in addition to the Authorization header. The filter chain requires authentication
 * only on the configured URL patterns and lets every other request through.
 */
package y9.autoconfiguration.oauth2.resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.security.oauth2.resource.servlet.OAuth2ResourceServerAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver;
import org.springframework.security.oauth2.server.resource.web.DefaultBearerTokenResolver;
import org.springframework.security.web.SecurityFilterChain;

@Configuration(proxyBeanMethods = false)
@AutoConfigureBefore(OAuth2ResourceServerAutoConfiguration.class)
public class Oauth2ResourceConfiguration {

    /**
     * Source of every setting read in both bean methods.
     */
    @Autowired private Environment env;

    @Bean
    public BearerTokenResolver defaultBearerTokenResolver() {
        // A missing property defaults to "true". Boolean.parseBoolean returns false for any value
        // other than a case-insensitive "true", such as "yes", so a misspelt value turns the
        // option off.
        String allowFormEncodedBodyParameter =
                env.getProperty(
                        "spring.security.oauth2.resourceserver.allowFormEncodedBodyParameter",
                        "true");
        String allowUriQueryParameter =
                env.getProperty(
                        "spring.security.oauth2.resourceserver.allowUriQueryParameter", "true");
        DefaultBearerTokenResolver defaultBearerTokenResolver = new DefaultBearerTokenResolver();
        // 允许在表单请求体中传递 access_token
        defaultBearerTokenResolver.setAllowFormEncodedBodyParameter(
                Boolean.parseBoolean(allowFormEncodedBodyParameter));
        // 允许在 URI 查询参数中传递 access_token
        defaultBearerTokenResolver.setAllowUriQueryParameter(
                Boolean.parseBoolean(allowUriQueryParameter));
        return defaultBearerTokenResolver;
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // These three properties have no default, so an unset property yields null here.
        String introspectionUri =
                env.getProperty(
                        "spring.security.oauth2.resourceserver.opaquetoken.introspection-uri");
        String clientId =
                env.getProperty("spring.security.oauth2.resourceserver.opaquetoken.client-id");
        String clientSecret =
                env.getProperty("spring.security.oauth2.resourceserver.opaquetoken.client-secret");
        String protectedUrlPatterns =
                env.getProperty(
                        "spring.security.oauth2.resourceserver.protectedUrlPatterns",
                        "/services/rest/*");
        // Spaces around the commas are dropped. Only these paths require an authenticated token.
        http.authorizeHttpRequests(
                (authorize) ->
                        authorize
                                .requestMatchers(protectedUrlPatterns.split("\\s*,\\s*"))
                                .authenticated()
                                .anyRequest()
                                .permitAll());
        // Tokens are not decoded locally. Each one is sent to the introspection URI, using the
        // client id and secret as credentials.
        http.oauth2ResourceServer(
                (oauth2) ->
                        oauth2.opaqueToken(
                                token ->
                                        token.introspectionUri(introspectionUri)
                                                .introspectionClientCredentials(
                                                        clientId, clientSecret)));
        return http.build();
    }
}
