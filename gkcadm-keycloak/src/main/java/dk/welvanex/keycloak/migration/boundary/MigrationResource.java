/*
 * Serves migration sessions under the admin path after the parent resource has checked
 * authorization. GET by id reads through the MigrationSessionService provider taken from the
 * Keycloak session. POST creates a new session and answers 201 Created with a Location header
 * built from the request's absolute path plus the new id.
 */
package dk.welvanex.keycloak.migration.boundary;

import dk.welvanex.keycloak.migration.entities.KeycloakMigrationSession;
import dk.welvanex.keycloak.migrationdataaccess.migrationspi.MigrationSessionService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.models.KeycloakSession;

public class MigrationResource {

    private final KeycloakSession session;

    public MigrationResource(KeycloakSession session) {
        this.session = session;
    }

    /**
     * Test resource
     *
     * @return hello world
     */
    @GET
    @Path("hello-world")
    @Produces({MediaType.TEXT_PLAIN})
    public String hello() {
        return "Hello World";
    }


    /**
     * Gets a migration session
     *
     * @return the migration session with the given id
     */
    @GET
    @Path("{id}")
    @NoCache
    @Produces({MediaType.APPLICATION_JSON})
    public KeycloakMigrationSession getMigrationSession(@PathParam("id") Integer id) {
        // The provider is looked up from the session on each request rather than held in a field.
        final MigrationSessionService migrationSessionService = session.getProvider(MigrationSessionService.class);
        // The returned entity is serialized as JSON; a non-numeric id fails Integer conversion in
        // JAX-RS and yields 404 before this method runs.
        return migrationSessionService.findMigrationSession(id);
    }

    /**
     * Creates a new migration session and responds with its location
     */
    @POST
    @Path("")
    @NoCache
    @Consumes({MediaType.APPLICATION_JSON})
    public Response runMigrations() {
        final MigrationSessionService migrationSessionService = session.getProvider(MigrationSessionService.class);
        final KeycloakMigrationSession keycloakMigrationSession = migrationSessionService.createNewMigrationSession();
        // For example, a POST to .../migration that creates a session with id 7 returns Location
        // .../migration/7; getId must be non-null for this to work.
        return Response.created(
                session.getContext().getUri().getAbsolutePathBuilder().path(keycloakMigrationSession.getId().toString()).build()
        ).build();
    }

}
