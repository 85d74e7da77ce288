/*
 * Builds backend URLs from the configured base, which requires CoreModule.init first; for example,
 * the privacy page is the base plus "/privacy.html".
 */
package com.sytezo.core.constant;

import com.sytezo.core.CoreModule;

import java.util.UUID;

public class UrlConstant {

    public static String getBaseUrl() {
        return CoreModule.getConfig().getBaseUrl();
    }

    public static String getPrivacyUrl() {
        return getBaseUrl() + "/privacy.html";
    }

    public static String getUserAgreementUrl() {
        return getBaseUrl() + "/agreement.html";
    }

    /**
     * UUID text has 36 characters including 4 hyphens, so the result is 32 lowercase hex
     * characters.
     */
    public static String randomStringGenerator() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
