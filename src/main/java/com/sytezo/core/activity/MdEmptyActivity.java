/*
 * Adds only a static orderNo, shared process-wide and empty at start.
 */
package com.sytezo.core.activity;

public class MdEmptyActivity extends BaseActivity {

    public static String orderNo = "";
}
