/*
 * Tests the feedback form: the remaining-characters hint for a 300-character content limit, the
 * checks run before submitting, and the reset after a successful submit. type inserts text at the
 * cursor so the fields' listeners and length limit react as they would to typing, and submit
 * clicks through MainScreenSteps.tap so the fast-click guard does not drop the click.
 */
package com.pelnono.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnono.app.R;
import com.pelnono.app.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private FeedbackActivity activity;

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * The hint shows 300 minus the content length, as the numbers asserted below show.
     */
    private String hint() {
        return ((TextView) activity.findViewById(R.id.tv_count_hint)).getText().toString();
    }

    private void submit() {
        MainScreenSteps.tap(activity.findViewById(R.id.tv_submit));
    }

    /**
     * Inserting into the Editable, rather than calling setText, goes through the field's input
     * filters, so text past the limit is cut as typed text would be.
     */
    private static void type(EditText field, String text) {
        field.getText().insert(field.getSelectionEnd(), text);
    }

    @Test
    public void submitThanksAndClearsTheForm() throws Exception {
        // The backend is needed only while openMine boots the main screen and follows the row, so
        // it is closed before the form is used.
        try (TestBackend backend = new TestBackend()) {
            activity = Robolectric.buildActivity(FeedbackActivity.class, MainScreenSteps.openMine(R.id.tv_feedback)).setup().get();
        }
        type(field(R.id.et_content), "很好用");
        // Three characters typed give 300 − 3 = 297 remaining.
        assertEquals("还可以输入297个字", hint());
        type(field(R.id.et_contact), "13800000000");
        submit();
        assertEquals("反馈成功，我们会留意您的反馈信息", ShadowToast.getTextOfLatestToast());
        // After a successful submit both fields are cleared, and the hint goes back to 300.
        assertEquals("", field(R.id.et_content).getText().toString());
        assertEquals("", field(R.id.et_contact).getText().toString());
        assertEquals("还可以输入300个字", hint());
    }

    @Test
    public void contentStopsAt300Characters() {
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Exactly 300 characters are accepted and leave 0 remaining.
        type(field(R.id.et_content), "a".repeat(300));
        assertEquals("还可以输入0个字", hint());
        // A 301st character is rejected, so the text and the hint stay as they were.
        type(field(R.id.et_content), "b");
        assertEquals("a".repeat(300), field(R.id.et_content).getText().toString());
        assertEquals("还可以输入0个字", hint());
    }

    @Test
    public void refusesEmptyFieldsAndNoNetwork() {
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The checks run in order: empty content first, then empty contact, then the network.
        submit();
        assertEquals("不想说点什么吗", ShadowToast.getTextOfLatestToast());
        type(field(R.id.et_content), "很好用");
        submit();
        assertEquals("请留下您的联系方式", ShadowToast.getTextOfLatestToast());
        type(field(R.id.et_contact), "13800000000");
        // Removing the active network makes the network check fail. The typed content is kept, so
        // the user can submit again.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit();
        assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
        assertEquals("很好用", field(R.id.et_content).getText().toString());
    }
}
