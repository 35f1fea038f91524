/*
 * Declares the SPI whose providers are MigrationService instances, built by
 * MigrationServiceProviderFactory implementations.
 */
package dk.welvanex.keycloak.migrationdataaccess.migrationspi;

import org.keycloak.provider.Provider;
import org.keycloak.provider.ProviderFactory;
import org.keycloak.provider.Spi;

/**
 * The declaration of the Migration SPI.
 */
public class MigrationSpi implements Spi {
	
	@Override
	public boolean isInternal() {
		return false;
	}
	
	@Override
	public String getName() {
		// Keycloak matches providers and configuration to this SPI by this name, so it must stay
		// stable.
		return "MigrationSpi";
	}
	
	@Override
	public Class<? extends Provider> getProviderClass() {
		return MigrationService.class;
	}
	
	@Override
	public Class<? extends ProviderFactory> getProviderFactoryClass() {
		return MigrationServiceProviderFactory.class;
	}
}
