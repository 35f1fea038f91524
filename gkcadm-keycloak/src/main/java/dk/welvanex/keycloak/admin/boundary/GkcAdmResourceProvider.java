/*
 * Hands Keycloak the realm resource of one session: the session given at construction goes to a
 * new GkcAdmResource on each getResource call, and close has nothing to release.
 */
package dk.welvanex.keycloak.admin.boundary;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class GkcAdmResourceProvider implements RealmResourceProvider {

    private final KeycloakSession session;

    public GkcAdmResourceProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public Object getResource() {
        return new GkcAdmResource(session);
    }

    @Override
    public void close() {
    }
}
