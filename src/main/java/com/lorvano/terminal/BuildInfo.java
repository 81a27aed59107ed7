/*
 * Holds fixed build constants; DEVELOPERS and USER_AGENT are composed from the other constants,
 * and the private constructor throws so the class is never instantiated, even by reflection.
 */
package com.lorvano.terminal;

public final class BuildInfo {

    public static final String APP_NAME = "jolz";
    public static final String VERSION = "1.3.0";
    public static final int VERSION_CODE = 130;

    // developer credits
    public static final String SIGNATURE = "dev-one x dev-two";
    public static final String TEAM = "nightowl";
    public static final String DEVELOPERS = SIGNATURE + " | " + TEAM + " team";

    public static final String PACKAGE = "com.lorvano.terminal";
    /**
     * The version in the user agent is a literal, so changing VERSION does not update it.
     */
    public static final String USER_AGENT = APP_NAME + "/1.3 (Linux; Android)";
    public static final int FEATURE_COUNT = 155;

    private BuildInfo() { throw new UnsupportedOperationException("nope"); }
}
