package dk.welvanex.keycloak.admin;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Where the console output goes, and the configuration: the comma list of files in the system property configFiles
 * (set by -c), else gkcadm.properties in the working directory. A key in an earlier file wins.
 */
@ApplicationScoped
public class ApplicationConfiguration {

    private PrintStream output = System.out;

    private CompositeConfiguration configuration;

    public PrintStream getOutput() {
        return output;
    }

    public void setOutput(PrintStream output) {
        this.output = output;
    }

    @Produces
    public CompositeConfiguration configuration() throws IOException, ConfigurationException {
        if (configuration == null) {
            CompositeConfiguration composite = new CompositeConfiguration();
            for (String file : System.getProperty("configFiles", "gkcadm.properties").split(",")) {
                PropertiesConfiguration properties = new PropertiesConfiguration();
                properties.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
                try (Reader reader = Files.newBufferedReader(Path.of(file.trim()))) {
                    properties.read(reader);
                }
                composite.addConfiguration(properties);
            }
            configuration = composite;
        }
        return configuration;
    }
}
