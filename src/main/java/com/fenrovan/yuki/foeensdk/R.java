package com.fenrovan.yuki.foeensdk;

public final class R {

    private R() {
    }


    public static final class xml {
        public static int merge_appsflyer_vungle_backup = 2132017159;
        public static int network_security_config = 2132017160;

        private xml() {
        }
    }
}
