/*
 * Exposes the custom permission name that AbstractGoogleDriveActivity also checks in onCreate.
 */
package com.zenvitec.extensionkit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String ACCESS = "com.zenvitec.extensionkit.googledrive.ACCESS";
    }
}
