package com.galrodex.raldevel.api;

/**
 * SDK settings; the game sets them before it opens the login page.
 */
public class DodCoreConfig {
    /** The game's account server, e.g. "http://host:port" (no trailing slash). */
    public static String ServerUrl = "";
    /** The page DodLoginHelpFragment shows. */
    public static String HelpUrl = "";
    /** The user agreement DodXieyiFragment shows. */
    public static String XieyiUrl = "";
}
