/*
 * Host app's implementation of the core module's AdStrategy interface, adding no members.
 */
package com.pelnono.app.config;

import com.sytezo.core.AdStrategy;

public class AppAdStrategy implements AdStrategy {
}
