package dk.welvanex.keycloak.migrationdataaccess.migrationspi;

import org.keycloak.provider.Provider;

/**
 * Interface for the service to extract and persist information regarding migration sessions.
 */
public interface MigrationSessionService extends dk.welvanex.keycloak.migration.services.MigrationSessionService, Provider {

}
