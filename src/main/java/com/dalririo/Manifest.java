package com.dalririo;

public final class Manifest {
    public static final class permission {
        /**
         * Custom permission name, namespaced under the app package.
         */
        public static final String C2D_MESSAGE=
                "com.dalririo.permission.C2D_MESSAGE";
    }
}
