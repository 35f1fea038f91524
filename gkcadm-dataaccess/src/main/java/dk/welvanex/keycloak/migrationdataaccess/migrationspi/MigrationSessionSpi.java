/*
 * Declares the SPI whose providers are MigrationSessionService instances, built by
 * MigrationSessionServiceProviderFactory implementations.
 */
package dk.welvanex.keycloak.migrationdataaccess.migrationspi;

import org.keycloak.provider.Provider;
import org.keycloak.provider.ProviderFactory;
import org.keycloak.provider.Spi;

/**
 * The declaration of the session service SPI.
 */
public class MigrationSessionSpi implements Spi {
	
	@Override
	public boolean isInternal() {
		return false;
	}
	
	@Override
	public String getName() {
		// Keycloak matches providers and configuration to this SPI by this name, so renaming it
		// detaches existing registrations.
		return "MigrationSessionSpi";
	}
	
	@Override
	public Class<? extends Provider> getProviderClass() {
		return MigrationSessionService.class;
	}
	
	@Override
	public Class<? extends ProviderFactory> getProviderFactoryClass() {
		return MigrationSessionServiceProviderFactory.class;
	}
}
