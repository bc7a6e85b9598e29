/*
 * Defines fixed file names under one app-private files directory, plus the default configuration
 * text for the executable stored there.
 */
package com.renmevik.rajvpn.model;

import com.renmevik.rajvpn.Application;

public class Constants {


    /**
     * HOME is built once, when the class loads, from Application.getInstance(), so that instance
     * must exist before Constants is first used; the trailing slash lets names be appended
     * directly.
     */
    public static final String
            HOME = "/data/user/0/" + Application.getInstance().getPackageName() + "/files/",
            EXECUTABLE = "ssl1",
            CONFIG = "config",
            PID = "pid",
            LOG = "log";

    /**
     * Output and pid paths resolve to HOME+LOG and HOME+PID, for example
     * /data/user/0/<package>/files/log.
     */
    public static final String DEF_CONFIG =  "# Do not change the following lines\n" +
            "log = overwrite\n" +
            "output = "+Constants.HOME+Constants.LOG+"\n" +
            "pid = "+Constants.HOME+Constants.PID+"\n" +
            "# Less verbosity, prevent log from getting too long\n" +
            "# Set debug = 7 if you want more verbosity.\n" +
            "debug = 4\n" +
            "\n" +
            "# Now add your configs\n";
}
