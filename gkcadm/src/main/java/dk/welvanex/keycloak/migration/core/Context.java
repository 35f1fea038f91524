/*
 * Declares what each migration step receives: its configuration, admin-client access to a Keycloak
 * realm, and a builder for launching Java subprocesses, all closeable as one resource.
 */
package dk.welvanex.keycloak.migration.core;

import dk.welvanex.keycloak.migration.core.configuration.MigrateConfiguration;

import java.io.IOException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.keycloak.admin.client.resource.RealmResource;

public interface Context extends AutoCloseable {

    MigrateConfiguration configuration();

    RealmResource realm();

    RealmResource realm(int attempt);

    ProcessBuilder javaCmdBuilder(String... args) throws IOException, ConfigurationException;
}
