// Stand-in for the ics-openvpn engine (not served by any registry here): reads only the inline
// <ca>...</ca> block of a config.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private String mCa;

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        StringBuilder block = null;
        String line;
        while ((line = br.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.equals("<ca>")) {
                block = new StringBuilder();
            } else if (trimmed.equals("</ca>")) {
                if (block == null)
                    throw new ConfigParseError("</ca> without <ca>");
                mCa = block.toString();
                block = null;
            } else if (block != null) {
                block.append(line).append('\n');
            }
        }
        if (block != null)
            throw new ConfigParseError("<ca> block not closed");
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (mCa == null)
            throw new ConfigParseError("no <ca> block");
        VpnProfile profile = new VpnProfile();
        // Only the CA text is copied, so the profile has no connections or name; ics-openvpn's
        // convertProfile fills these in from the config.
        profile.mCaCert = mCa;
        return profile;
    }
}
