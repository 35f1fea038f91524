package dk.welvanex.keycloak.migrationdataaccess.migrationspi;

import org.keycloak.provider.ProviderFactory;

/**
 * The factory for the {@link MigrationService}
 */
public interface MigrationServiceProviderFactory extends ProviderFactory<MigrationService> {

}
