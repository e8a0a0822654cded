/*
 * Loads the allowed clerk IDs from the app's private files into one shared instance and answers
 * length and membership queries from that state. init must run before the getters reflect the
 * file; until then, and whenever loading fails, the length is 0 and any ID passes.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The clerk IDs allowed to log in, from the synced file clerkids.xml
 * (&lt;ClerkIDs&gt;&lt;IDLength&gt;4&lt;/IDLength&gt;&lt;ClerkID&gt;0001&lt;/ClerkID&gt;...&lt;/ClerkIDs&gt;).
 * Without that file no ID length is required and every clerk ID is valid.
 */
public class ClerkIDs {

    private static final String CLERK_IDS_FILE = "clerkids.xml";

    private static ClerkIDs instance;

    private int idLength = 0;
    private ArrayList<String> clerkIDs = null;

    private ClerkIDs() {
    }

    public static ClerkIDs getInstance() {
        if (instance == null) {
            instance = new ClerkIDs();
        }
        return instance;
    }

    /**
     * Clears the previous state first, so a file removed since the last call lifts every
     * restriction again.
     */
    public void init(Context context) {
        idLength = 0;
        clerkIDs = null;
        File file = context.getFileStreamPath(CLERK_IDS_FILE);
        if (file.exists()) {
            try {
                byte[] data = new byte[(int) file.length()];
                FileInputStream in = new FileInputStream(file);
                try {
                    int read = 0;
                    while (read < data.length) {
                        read += in.read(data, read, data.length - read);
                    }
                } finally {
                    in.close();
                }
                String xml = new String(data, "UTF8");
                XMLParser parser = XMLParser.getInstance();
                String length = parser.getTagValue("IDLength", xml, true);
                if (length != null) {
                    // A non-numeric length throws before the ID list is set, leaving it null so
                    // every ID passes.
                    idLength = Integer.parseInt(length);
                }
                clerkIDs = parser.getTagValues("ClerkID", xml, true);
                // A file with no ClerkID tags gives an empty list, which rejects every ID.
                if (clerkIDs == null) {
                    clerkIDs = new ArrayList<String>();
                }
            } catch (IOException | NumberFormatException e) {
                Logger.errorNotify(e);
            }
        }
    }

    public int getIDLength() {
        return idLength;
    }

    public boolean isClerkIDValid(String clerkID) {
        // Exact string match: with IDs 0001 and 0002 on file, "0002" passes but "2" does not.
        return (clerkIDs == null) || clerkIDs.contains(clerkID);
    }
}
