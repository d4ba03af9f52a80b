/*
 * Runs a Spring Boot web application whose one endpoint returns the authenticated caller's name.
 */
package example;

import java.security.Principal;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.*;

@SpringBootApplication
@RestController
public class ExampleApplication {

    /**
     * The test protects this path, so callers reach it only with an accepted token.
     */
    @RequestMapping("/services/rest/user")
    public String user(Principal principal) {
        return principal.getName();
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
