package dk.welvanex.keycloak.migrationdataaccess.migrationspi;

import org.keycloak.provider.Provider;

/**
 * Interface for the service to extract and persist information about the Realm history.
 */
public interface MigrationService extends dk.welvanex.keycloak.migration.services.MigrationService, Provider {

}
