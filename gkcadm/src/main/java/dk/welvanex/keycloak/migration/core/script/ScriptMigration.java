/*
 * Runs one Java source file as a migration step by launching it in a separate Java process,
 * failing when the process exits abnormally, and reports a CRC32 checksum of the file's bytes.
 */
package dk.welvanex.keycloak.migration.core.script;

import dk.welvanex.keycloak.migration.core.BaseJavaMigration;
import dk.welvanex.keycloak.migration.core.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptMigration extends BaseJavaMigration {

    private final static Logger LOG = LogManager.getLogger(ScriptMigration.class);

    private final Path path;

    public static ScriptMigration fromPath(Path path) {
        return new ScriptMigration(path);
    }

    private ScriptMigration(Path path) {
        // Only the file name, without its directory, is passed to the base constructor.
        super(path.getFileName().toString());
        this.path = path;
    }

    @Override
    public void migrate(Context context) throws Exception {
        // The context builds the Java command; these arguments make the launcher compile and run
        // the single source file at source level 11.
        ProcessBuilder pb = context.javaCmdBuilder(
                "--source", "11",
                this.path.toString()
        );
        LOG.info(String.join(" ", pb.command()));
        // The script shares this process's console streams, and the call blocks until it ends.
        int exitCode = pb.inheritIO().start().waitFor();
        if (exitCode != 0) {
            throw new IllegalStateException(String.format("Script %s exited with code %d", this.path, exitCode));
        }
    }

    @Override
    public Long getChecksum() {
        // The checksum is computed once and cached, so later edits to the file are not seen; read
        // failures become unchecked exceptions.
        if (this.checksum == null) {
            try {
                CRC32 crc = new CRC32();
                crc.update(Files.readAllBytes(this.path));
                this.checksum = crc.getValue();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        return this.checksum;
    }
}
