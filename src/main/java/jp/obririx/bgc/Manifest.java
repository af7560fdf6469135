package jp.obririx.bgc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * This is the custom permission name for C2D messages, scoped to this package.
         */
        public static final String C2D_MESSAGE = "jp.obririx.bgc.permission.C2D_MESSAGE";
    }
}
