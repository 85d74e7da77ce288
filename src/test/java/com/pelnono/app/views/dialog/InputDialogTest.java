/*
 * Shows the input dialog over a bare Activity and records each listener call as a string, so one
 * list checks both the order of callbacks and the values handed over.
 */
package com.pelnono.app.views.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.pelnono.app.R;
import com.pelnono.app.activity.MainScreenSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    @Test
    public void sureHandsOverBothFieldsAndOnlyCancelCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        // Submit is recorded as nickname and code joined by a bar, and cancel as the word cancel.
        new InputDialog(activity, new InputDialog.InputListener() {
            @Override
            public void onSubmit(String nickname, String verifyCode) {
                calls.add(nickname + "|" + verifyCode);
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        }).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_connect_nickname)).setText("小明");
        ((TextView) dialog.findViewById(R.id.et_verify_code)).setText("1234");
        MainScreenSteps.tap(dialog.findViewById(R.id.tv_sure));
        assertEquals(List.of("小明|1234"), calls);
        // Sure hands over both fields but leaves the dialog open; only cancel dismisses it, after
        // reporting the cancel.
        assertTrue(dialog.isShowing());
        MainScreenSteps.tap(dialog.findViewById(R.id.tv_cancle));
        assertEquals(List.of("小明|1234", "cancel"), calls);
        assertFalse(dialog.isShowing());
    }
}
