/*
 * Authenticates the request's bearer token against the current realm once, when the resource is
 * built, then guards the migration sub-resource with a check for the realm-level "admin" role
 * before handing the Keycloak session to MigrationResource. A missing or invalid token leads to
 * 401, and a token without the role leads to 403.
 */
package dk.welvanex.keycloak.admin.boundary;

import dk.welvanex.keycloak.migration.boundary.MigrationResource;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Path;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;

/**
 * Root admin resource of the extension.
 */
public class GkcAdmResource {

    private final KeycloakSession session;

    private final AuthenticationManager.AuthResult auth;

    public GkcAdmResource(KeycloakSession session) {
        this.session = session;
        // The result is null when no valid bearer token is present; it is computed eagerly so the
        // check in checkRealmAdmin only has to inspect it.
        this.auth = new AppAuthManager().authenticateBearerToken(session, session.getContext().getRealm());
    }

    /**
     * Migration sub-resource
     */
    @Path("migration")
    public MigrationResource getMigrationResource() {
        checkRealmAdmin();
        return new MigrationResource(session);
    }

    private void checkRealmAdmin() {
        if (auth == null) {
            throw new NotAuthorizedException("Bearer");
        }

        // Realm access is null when the token carries no realm roles, so it is tested first to
        // avoid a NullPointerException before the role lookup.
        if (auth.getToken().getRealmAccess() == null || !auth.getToken().getRealmAccess().isUserInRole("admin")) {
            throw new ForbiddenException("Does not have realm admin role");
        }
    }
}
