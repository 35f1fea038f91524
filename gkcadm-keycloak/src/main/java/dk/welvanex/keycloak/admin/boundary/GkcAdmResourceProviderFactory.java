/*
 * Plugs GkcAdmResourceProvider into Keycloak's realm resource SPI: create builds one provider per
 * session, which carries that session on to the resource. The lifecycle hooks are empty because
 * the factory keeps no state.
 */
package dk.welvanex.keycloak.admin.boundary;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

/**
 * Serves {@link GkcAdmResource} under /auth/realms/{realm}/gkcadm.
 */
public class GkcAdmResourceProviderFactory implements RealmResourceProviderFactory {

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        return new GkcAdmResourceProvider(session);
    }

    @Override
    public String getId() {
        // This id is the path segment after the realm name, so renaming it moves every endpoint,
        // including the /gkcadm/migration URLs that GkcAdmResourceIT calls.
        return "gkcadm";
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
