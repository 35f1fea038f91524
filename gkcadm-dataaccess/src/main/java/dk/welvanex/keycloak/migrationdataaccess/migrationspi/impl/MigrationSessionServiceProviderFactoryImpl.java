/*
 * Hands Keycloak one MigrationSessionService per session: create wraps the given session in a new
 * MigrationSessionServiceImpl, so each service works on the session it was made for. The factory
 * keeps no state, so init, postInit and close do nothing.
 */
package dk.welvanex.keycloak.migrationdataaccess.migrationspi.impl;

import dk.welvanex.keycloak.migrationdataaccess.migrationspi.MigrationSessionService;
import dk.welvanex.keycloak.migrationdataaccess.migrationspi.MigrationSessionServiceProviderFactory;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Creates the JPA based {@link MigrationSessionService}.
 */
public class MigrationSessionServiceProviderFactoryImpl implements MigrationSessionServiceProviderFactory {

	@Override
	public MigrationSessionService create(KeycloakSession session) {
		return new MigrationSessionServiceImpl(session);
	}

	@Override
	public String getId() {
		// The provider id under which the server lists this factory; GkcAdmResourceIT expects the
		// server info to show jpa as the MigrationSessionSpi provider.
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
