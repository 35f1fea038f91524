import org.keycloak.admin.client.Keycloak;
import org.keycloak.representations.idm.RoleRepresentation;

/**
 * A script migration: adds the realm role "scripted" to the realm being migrated.
 */
public class V2__add_role {

    public static void main(String[] args) {
        try (Keycloak keycloak = Keycloak.getInstance(System.getenv("GKCADM_URL"), "master",
                System.getenv("GKCADM_USERNAME"), System.getenv("GKCADM_PASSWORD"), "admin-cli")) {
            RoleRepresentation role = new RoleRepresentation();
            role.setName("scripted");
            keycloak.realm(System.getenv("GKCADM_REALM")).roles().create(role);
        }
    }
}
