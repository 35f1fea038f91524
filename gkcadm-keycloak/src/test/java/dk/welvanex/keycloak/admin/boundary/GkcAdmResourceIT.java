/*
 * Exercises the extension's HTTP endpoints, its SPIs and its tables against a running server whose
 * base URL comes from the keycloak.url system property. setUp runs first: it gives admin-cli the
 * realm admin role as a scope, creates a user with no roles, and then takes the admin token that
 * every test shares. The tests go through the helpers at the end. token logs in with a password
 * grant, send and get make requests with an optional bearer token, and find pulls the first regex
 * group out of a text or fails the test.
 */
package dk.welvanex.keycloak.admin.boundary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The extension's jobs over HTTP, against the Keycloak 10.0.1 that the build starts with the extension installed.
 */
class GkcAdmResourceIT {

    static final String URL = System.getProperty("keycloak.url");
    /**
     * Base of the migration endpoints in the master realm: a POST here creates a session, and a
     * GET with a numeric suffix reads one.
     */
    static final String MIGRATION = URL + "/realms/master/gkcadm/migration";
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set at the end of setUp, after the scope mapping, so unlike the first token it carries the
     * realm admin role.
     */
    static String adminToken;

    @BeforeAll
    static void setUp() throws Exception {
        // Used only for the admin REST calls below; setUp replaces it at its end.
        String token = token("admin", "admin");
        // admin-cli carries no realm roles in its tokens until its scope includes the realm role admin.
        String clientId = find(get("/admin/realms/master/clients?clientId=admin-cli", token).body(), "\"id\":\"([^\"]+)\"");
        // The role's full JSON is fetched so it can be wrapped in an array as the body of the
        // scope-mapping POST.
        String role = get("/admin/realms/master/roles/admin", token).body();
        send("POST", "/admin/realms/master/clients/" + clientId + "/scope-mappings/realm", token, "[" + role + "]");
        // A user with a password but no roles, whose token gives the 403 case in
        // helloWorldOnlyForRealmAdmins; temporary false lets the password grant succeed without a
        // password change first.
        send("POST", "/admin/realms/master/users", token, "{\"username\":\"plain\",\"enabled\":true,"
                + "\"credentials\":[{\"type\":\"password\",\"value\":\"plain\",\"temporary\":false}]}");
        // Realm roles enter a token only when it is issued, so a new token is taken after the
        // mapping to carry admin.
        adminToken = token("admin", "admin");
    }

    @Test
    void helloWorldOnlyForRealmAdmins() throws Exception {
        HttpResponse<String> ok = get(MIGRATION + "/hello-world", adminToken);
        assertEquals(200, ok.statusCode());
        assertEquals("Hello World", ok.body());
        // Without an Authorization header the call is unauthenticated and gets 401; the plain user
        // is authenticated but lacks the role, so it gets 403.
        assertEquals(401, get(MIGRATION + "/hello-world", null).statusCode());
        assertEquals(403, get(MIGRATION + "/hello-world", token("plain", "plain")).statusCode());
    }

    @Test
    void postCreatesSessionsThatGetReturns() throws Exception {
        // Each POST answers with the new session's absolute URL in Location, and orElseThrow fails
        // the test if the header is missing.
        String first = send("POST", MIGRATION, adminToken, "").headers().firstValue("Location").orElseThrow();
        String second = send("POST", MIGRATION, adminToken, "").headers().firstValue("Location").orElseThrow();
        // The id is the trailing digits of that URL, e.g. .../gkcadm/migration/7 gives 7.
        String id = find(first, "/gkcadm/migration/(\\d+)$");
        assertNotEquals(first, second);

        HttpResponse<String> session = get(first, adminToken);
        assertEquals(200, session.statusCode());
        // The comma after the id keeps 7 from matching inside 70; startedOn is checked only for
        // being a JSON object.
        assertTrue(session.body().contains("\"id\":" + id + ","), session.body());
        assertTrue(session.body().contains("\"startedOn\":{"), session.body());
        assertTrue(session.body().contains("\"completed\":false"), session.body());
        // A numeric id with no session gives 204 and no body, while a non-numeric id gives 404.
        assertEquals(204, get(MIGRATION + "/999999", adminToken).statusCode());
        assertEquals(404, get(MIGRATION + "/abc", adminToken).statusCode());
    }

    @Test
    void spisAndTablesAreInstalled() throws Exception {
        // The strings below are matched literally, so they depend on the field order and on the
        // compact JSON of the server info.
        String info = get("/admin/serverinfo", adminToken).body();
        assertTrue(info.contains("\"MigrationSpi\":{\"internal\":false,\"providers\":{\"jpa\""), info);
        assertTrue(info.contains("\"MigrationSessionSpi\":{\"internal\":false,\"providers\":{\"jpa\""), info);

        Set<String> tables = new HashSet<>();
        // Opens the server's own H2 file under the keycloak.home property while the server runs;
        // AUTO_SERVER=TRUE is the H2 mode that lets a second process connect to a database that
        // another process holds open.
        String db = "jdbc:h2:" + System.getProperty("keycloak.home") + "/standalone/data/keycloak;AUTO_SERVER=TRUE";
        try (Connection c = DriverManager.getConnection(db, "sa", "sa");
             ResultSet rs = c.createStatement().executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        // Only presence is checked, and the names found go into the failure message; H2 reports
        // unquoted table names in upper case.
        assertTrue(tables.containsAll(Set.of("GKCADM_MIGRATION_SESSION", "GKCADM_MIGRATION_VERSION",
                "GKCADM_REALM_HISTORY", "GKCADM_REALM_HISTORY_LOCK", "GKCADM_REALM_ATTRIBUTE")), tables.toString());
    }

    /**
     * A password grant on the master realm through admin-cli. The username and password go into
     * the form unencoded, so they must not contain characters such as & or =.
     */
    static String token(String username, String password) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(URL + "/realms/master/protocol/openid-connect/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=password&client_id=admin-cli&username=" + username + "&password=" + password))
                .build(), HttpResponse.BodyHandlers.ofString());
        // A failed login returns no access_token, so find fails the test and shows the error body.
        return find(response.body(), "\"access_token\":\"([^\"]+)\"");
    }

    static HttpResponse<String> get(String path, String token) throws Exception {
        return send("GET", path, token, null);
    }

    /**
     * path may be absolute, as Location headers are, or relative to URL. A null json sends no body
     * and no Content-Type, while an empty string sends an empty JSON body, as the session POSTs
     * do. A null token leaves out Authorization.
     */
    static HttpResponse<String> send(String method, String path, String token, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : URL + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String find(String text, String regex) {
        // The pattern needs a capturing group and only its first match counts; a miss fails the
        // assertion with the searched text as its message.
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }
}
