/*
 * Host app's CoreProvider implementation; it declares no members of its own.
 */
package com.pelnono.app.config;

import com.sytezo.core.CoreProvider;

public class AppProvider implements CoreProvider {
}
