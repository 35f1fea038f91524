/*
 * Fluent builder for KeycloakMigrate, where withProvider returns the same builder so calls can
 * chain.
 */
package dk.welvanex.keycloak.migration;

import dk.welvanex.keycloak.migration.services.ServiceProvider;

import java.io.IOException;

import org.apache.commons.configuration2.ex.ConfigurationException;

public class KeycloakMigrateBuilder {

    public KeycloakMigrateBuilder withProvider(ServiceProvider serviceProvider) {
        return this;
    }

    /**
     * Each call creates a new KeycloakMigrate with its no-argument constructor.
     */
    public KeycloakMigrate build() throws IOException, ConfigurationException, ReflectiveOperationException {
        return new KeycloakMigrate();
    }
}
