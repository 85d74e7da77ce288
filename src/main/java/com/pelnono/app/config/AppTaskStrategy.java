/*
 * Host app's TaskStrategy implementation; it declares no members of its own.
 */
package com.pelnono.app.config;

import com.sytezo.core.TaskStrategy;

public class AppTaskStrategy implements TaskStrategy {
}
