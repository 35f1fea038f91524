package dk.welvanex.keycloak.migrationdataaccess.migrationspi;

import org.keycloak.provider.ProviderFactory;

/**
 * The factory for the {@link MigrationSessionService}
 */
public interface MigrationSessionServiceProviderFactory extends ProviderFactory<MigrationSessionService> {

}
