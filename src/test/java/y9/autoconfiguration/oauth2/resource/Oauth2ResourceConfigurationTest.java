/*
 * Boots the example application on a random port with resource-server properties that protect two
 * URL patterns and switch off query-parameter tokens. Before the context starts, a local HTTP
 * server is registered as the opaque-token introspection endpoint. It reports a token as active
 * only for one exact pairing of credentials and request body. The tests send requests through
 * TestRestTemplate and compare either the response body or the error status.
 */
package y9.autoconfiguration.oauth2.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import example.ExampleApplication;
import java.net.*;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.RequestEntity;
import org.springframework.test.context.*;
import org.springframework.util.MultiValueMap;

@SpringBootTest(
        classes = ExampleApplication.class,
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {
            "spring.security.oauth2.resourceserver.allowUriQueryParameter=no",
            "spring.security.oauth2.resourceserver.protectedUrlPatterns=/a/*, /services/rest/*"
        })
class Oauth2ResourceConfigurationTest {

    static final String USER = "/services/rest/user";

    @Autowired private TestRestTemplate rest;

    // Introspection: "good" with demo:secret is active.
    @DynamicPropertySource
    static void introspection(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back when the property
        // is registered.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The Authorization header and the raw form body are joined, so a match needs both the
            // expected client credentials and the exact token parameter.
            String request = exchange.getRequestHeaders().getFirst("Authorization")
                    + new String(exchange.getRequestBody().readAllBytes());
            boolean active = request.equals("Basic ZGVtbzpzZWNyZXQ=token=good");
            // The status is always 200, so an inactive token shows only in the active field, and
            // sub becomes the principal name.
            byte[] json = ("{\"sub\":\"demo\",\"active\":" + active + "}").getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        // The supplier is evaluated when the context resolves its properties, after the server has
        // started.
        registry.add("spring.security.oauth2.resourceserver.opaquetoken.introspection-uri",
                () -> "http://localhost:" + server.getAddress().getPort());
    }

    // The body, or the status of an error.
    private String get(String path, String... authorization) {
        var request = RequestEntity.get(URI.create(path)).header("Authorization", authorization);
        var response = rest.exchange(request.build(), String.class);
        // Error codes become strings such as "401", so every assertion compares strings.
        return response.getStatusCode().isError() ? "" + response.getStatusCode().value() : response.getBody();
    }

    @Test
    void protectedPatternsNeedActiveTokenOtherPathsOpen() {
        assertEquals("401", get(USER));
        assertEquals("401", get(USER, "Bearer bad"));
        assertEquals("demo", get(USER, "Bearer good"));
        assertEquals("401", get("/a/x"));
        // This path is neither protected nor mapped, so it reaches the application and yields 404.
        assertEquals("404", get("/other"));
    }

    @Test
    void tokenFromFormBodyAndNotFromSwitchedOffQuery() {
        var form = MultiValueMap.fromSingleValue(Map.of("access_token", "good"));
        // The token is carried as an access_token field in the posted form body.
        assertEquals("demo", rest.postForObject(USER, form, String.class));
        // A token in the query is rejected because allowUriQueryParameter is off.
        assertEquals("401", get(USER + "?access_token=good"));
    }
}
