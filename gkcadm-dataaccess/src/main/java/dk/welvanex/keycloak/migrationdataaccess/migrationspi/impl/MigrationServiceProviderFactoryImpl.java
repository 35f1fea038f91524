/*
 * Hands Keycloak one MigrationService per session: create wraps the given session in a new
 * MigrationServiceImpl, so each service works on the session it was made for. The factory keeps no
 * state, so its lifecycle hooks are empty.
 */
package dk.welvanex.keycloak.migrationdataaccess.migrationspi.impl;

import dk.welvanex.keycloak.migrationdataaccess.migrationspi.MigrationService;
import dk.welvanex.keycloak.migrationdataaccess.migrationspi.MigrationServiceProviderFactory;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Creates the JPA based {@link MigrationService}.
 */
public class MigrationServiceProviderFactoryImpl implements MigrationServiceProviderFactory {

	@Override
	public MigrationService create(KeycloakSession session) {
		return new MigrationServiceImpl(session);
	}

	@Override
	public String getId() {
		// The provider id under which the server lists this factory; GkcAdmResourceIT expects the
		// server info to show jpa as the MigrationSpi provider.
		return "jpa";
	}

	@Override
	public void init(Config.Scope config) {
	}

	@Override
	public void postInit(KeycloakSessionFactory factory) {
	}

	@Override
	public void close() {
	}
}
