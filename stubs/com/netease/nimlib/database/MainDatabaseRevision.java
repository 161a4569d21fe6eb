// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.database;

/**
 * Stand-in for the IM SDK's MainDatabaseRevision: names of the main database's tables.
 */
public class MainDatabaseRevision {

    public static String getTableTeam() {
        return "team";
    }

    public static String getTableSuperTeam() {
        return "super_team";
    }
}
