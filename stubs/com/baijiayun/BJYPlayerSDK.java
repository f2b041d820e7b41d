// Stand-in for the Baijiayun player SDK (not served): keeps the customer domain the host set.
package com.baijiayun;

import android.app.Application;

public class BJYPlayerSDK {
    public static String CUSTOM_DOMAIN = "";

    public static class Builder {
        private final Application application;
        private String customDomain = "";

        public Builder(Application application) {
            this.application = application;
        }

        public Builder setCustomDomain(String customDomain) {
            this.customDomain = customDomain;
            return this;
        }

        public void build() {
            CUSTOM_DOMAIN = customDomain;
        }
    }
}
