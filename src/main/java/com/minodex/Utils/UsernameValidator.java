package com.minodex.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsernameValidator{

    private Pattern pattern;
    private Matcher matcher;

    /**
     * First character is a letter or digit, then any single character (the dot is unescaped), then
     * 1–12 from [A-Za-z0-9_.]. Total length is 3–14.
     */
    private static final String USERNAME_PATTERN = "^[A-Za-z0-9].[A-Za-z0-9_.]{1,12}$";

    public UsernameValidator(){
        pattern = Pattern.compile(USERNAME_PATTERN);
    }

    /**
     * Validate username with regular expression
     * @param username username for validation
     * @return true valid username, false invalid username
     */
    public boolean validate(final String username){

        matcher = pattern.matcher(username);
        return matcher.matches();

    }
}
