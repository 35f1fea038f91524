/*
 * Plugs into Keycloak's JPA entity provider SPI: the server finds the factory by the id it returns
 * and calls create for each session, getting a new MigrationJpaEntityProvider every time. The
 * factory keeps no state, so init, postInit and close do nothing.
 */
package dk.welvanex.keycloak.migration.jpa;

import org.keycloak.Config;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

public class MigrationJpaEntityProviderFactory implements JpaEntityProviderFactory {

    @Override
    public JpaEntityProvider create(KeycloakSession session) {
        return new MigrationJpaEntityProvider();
    }

    @Override
    public String getId() {
        return "dk-welvanex-keycloak-migration-entity-provider";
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
