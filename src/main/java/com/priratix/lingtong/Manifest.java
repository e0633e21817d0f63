package com.priratix.lingtong;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the permission declared in the manifest; change it there, not here.
         */
        public static final String JPUSH_MESSAGE="com.selmedor.lingtong.permission.JPUSH_MESSAGE";
    }
}
