// Stand-in for the Facebook sign-in service's account: the one account the stand-in login gives.
// Its profile is read from the JSON file named by system property "facebook.account.file"
// (default stubs/facebook-account.json); a system property "facebook.account.<field>" overrides
// a field (id, name, email, birthday, gender, locale, link).
package com.facebook;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StandInAccount {

    private static final String[] FIELDS = {"id", "name", "email", "birthday", "gender", "locale", "link"};

    public static JSONObject profile() {
        JSONObject profile = new JSONObject();
        try {
            File file = new File(System.getProperty("facebook.account.file", "stubs/facebook-account.json"));
            if (file.isFile()) {
                profile = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            for (String field : FIELDS) {
                String value = System.getProperty("facebook.account." + field);
                if (value != null) {
                    profile.put(field, value);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("stand-in Facebook account unreadable", e);
        }
        return profile;
    }
}
