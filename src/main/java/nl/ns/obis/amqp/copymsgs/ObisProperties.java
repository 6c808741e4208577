/*
 * Loads settings from a classpath resource and looks them up, with an environment variable
 * overriding each file entry. Call readAllProperties before relying on file values. Each lookup
 * tries the environment, then the file, then substitutes the {{RSNR}} placeholder and trims the
 * result. The getters either throw on a missing key or return a default supplied by the caller.
 */
package nl.ns.obis.amqp.copymsgs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ObisProperties extends Properties {

    private static final String RSNR = System.getenv("RSNR");

    String fileName;


    ObisProperties(String pFileName) {
        fileName = pFileName;
    }

    void readAllProperties() throws IOException {
        try (InputStream inputStream = CopyMsgs.class.getClassLoader().getResourceAsStream(fileName)) {

            if (inputStream != null) {
                load(inputStream);
            } else {
                throw new FileNotFoundException("Property file '" + fileName + "' not found in the classpath");
            }
        }
    }

    String getS(String pKey) {
        // For example, the key broker.url is first looked up as the environment variable
        // broker_url.
        String s = System.getenv(pKey.replace('.','_'));
        if (s == null) {
            s = getProperty(pKey);
        }
        if (s == null) {
            throw new RuntimeException("Key '" + pKey + "' not found in properties file");
        }
        // The placeholder is replaced only when RSNR is set; otherwise it stays in the value as
        // literal text.
        if (RSNR != null) {
            s = s.replace("{{RSNR}}", RSNR);
        }
        return s.trim();
    }

    String getS(String pKey, String defaultValue) {
        String s = System.getenv(pKey.replace('.','_'));
        if (s == null) {
            s = getProperty(pKey);
        }
        if (s == null) {
            return defaultValue;
        }
        if (RSNR != null) {
            s = s.replace("{{RSNR}}", RSNR);
        }
        return s.trim();
    }

    int getI(String pKey) {
        String s = getS(pKey);
        return Integer.parseInt(s);
    }

    int getI(String pKey, int defaultValue) {
        String s = getS(pKey, null);
        if (s == null) {
            return defaultValue;
        }
        // A value that is present but not an integer throws NumberFormatException instead of
        // returning the default.
        return Integer.parseInt(s);
    }
}
