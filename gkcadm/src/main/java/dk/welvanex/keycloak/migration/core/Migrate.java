/*
 * Command-line entry point that sets up a Keycloak admin client for the master realm through the
 * admin-cli client, then creates the first theme migration.
 */
package dk.welvanex.keycloak.migration.core;

import java.io.IOException;

import org.keycloak.admin.client.KeycloakBuilder;

import test.keycloak.migrate.V1__set_theme;

public class Migrate {

    public static void main(String[] args) {
        // The server URL, realm, username, password and client id are all fixed in code rather
        // than read from arguments.
        KeycloakBuilder.builder()
                .serverUrl("http://keycloak.example/auth/")
                .realm("master")
                .username("admin")
                .password("<admin-password>")
                .clientId("admin-cli").build();

        new V1__set_theme();
    }

    public void runMigrations() throws IOException {
    }
}
