/*
 * Holds one realm's settings and an admin client of the server that logs in on construction. realm
 * returns the configured realm through the current client. realm(attempt) first swaps in a fresh
 * login for any attempt above zero, and close closes whichever client is current. javaCmdBuilder
 * prepares a child java process that can reach the same realm.
 */
package dk.welvanex.keycloak.migration.core;

import dk.welvanex.keycloak.migration.core.configuration.MigrateConfiguration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.keycloak.admin.client.resource.RealmResource;

/**
 * The context of one realm's migration, logged in as the master realm admin through the admin-cli client.
 */
public class DefaultContext implements Context {

    private final MigrateConfiguration configuration;

    /**
     * Not final, because realm(attempt) replaces it with a new client.
     */
    private Keycloak keycloak;

    public DefaultContext(MigrateConfiguration configuration) {
        this.configuration = configuration;
        this.keycloak = login();
    }

    private Keycloak login() {
        return KeycloakBuilder.builder()
                .serverUrl(configuration.getUrl())
                .realm("master")
                .username(configuration.getUsername())
                .password(configuration.getPassword())
                .clientId("admin-cli").build();
    }

    @Override
    public MigrateConfiguration configuration() {
        return configuration;
    }

    @Override
    public RealmResource realm() {
        return keycloak.realm(configuration.getRealm());
    }

    @Override
    public RealmResource realm(int attempt) {
        // Attempt 0 reuses the client; any higher attempt closes it and logs in again before the
        // lookup.
        if (attempt > 0) {
            keycloak.close();
            keycloak = login();
        }
        return realm();
    }

    /**
     * This JVM's java with this program's class path and the given arguments; the GKCADM_ variables name the realm
     * being migrated and how to reach it.
     */
    @Override
    public ProcessBuilder javaCmdBuilder(String... args) {
        // Uses the running JVM's java binary and class path, so the child loads the same classes,
        // including migration folders added with -cp.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // The environment starts as a copy of this process's own, so the GKCADM_ entries are added
        // to what the child inherits.
        Map<String, String> environment = builder.environment();
        environment.put("GKCADM_URL", configuration.getUrl());
        environment.put("GKCADM_USERNAME", configuration.getUsername());
        environment.put("GKCADM_PASSWORD", configuration.getPassword());
        environment.put("GKCADM_REALM", configuration.getRealm());
        return builder;
    }

    @Override
    public void close() {
        keycloak.close();
    }
}
