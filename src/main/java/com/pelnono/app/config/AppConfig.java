package com.pelnono.app.config;

import com.sytezo.core.CoreConfig;

/**
 * The backend base URL comes from the system property pelnono.backend, by default the stand-in
 * on this machine (stubs/BackendStub.java).
 */
public class AppConfig implements CoreConfig {
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765";

    @Override
    public String getBaseUrl() {
        return System.getProperty("pelnono.backend", DEFAULT_BASE_URL);
    }
}
