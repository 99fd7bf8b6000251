package com.calbedor.game;

/**
 * Names of the custom permissions declared for the download manager, kept as constants so code can
 * check or send them by name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows an application to download files over various network types
         * without user intervention.
         */
        public static final String ACCESS_DOWNLOAD_MANAGER="com.calbedor.permission.ACCESS_DOWNLOAD_MANAGER";

        /**
         * Allows an application to monitor and modify ongoing download
         * activities.
         */
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="com.calbedor.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";

        /**
         * Lets the holder send the broadcasts that report a completed download.
         */
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="com.calbedor.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
