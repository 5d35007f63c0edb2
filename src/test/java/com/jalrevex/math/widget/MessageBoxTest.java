/*
 * Robolectric tests for MessageBox, EditableMessageBox and CloudDialog. Both listeners log + for
 * positive and - for negative, and e for an editor tap, so each test checks one running string
 * that grows across the dialogs it opens. The tests cover the button labels for each ButtonStyle,
 * which callback the back key gives for each style, that the buttons close the dialog, and that
 * the editable box stays open while its listener returns false.
 */
package com.jalrevex.math.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrevex.math.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

    private Activity mActivity;
    private final StringBuilder mLog = new StringBuilder();
    /**
     * This is what the editable listener's positiveClicked returns; while it is false the editable
     * box must stay open.
     */
    private boolean mAccept;

    private final MessageBox.OnButtonClickListener mListener = new MessageBox.OnButtonClickListener() {
        public void positiveClicked() { mLog.append("+"); }
        public void negativeClicked() { mLog.append("-"); }
    };

    private final EditableMessageBox.OnEditableMessageBoxListener mEditListener =
            new EditableMessageBox.OnEditableMessageBoxListener() {
        public boolean positiveClicked() { mLog.append("+"); return mAccept; }
        public void negativeClicked() { mLog.append("-"); }
        public void editorClicked() { mLog.append("e"); }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(MessageBox box, int id) {
        return ((TextView) box.findViewById(id)).getText().toString();
    }

    @Test
    public void okCancelButtonsReportAndClose() {
        MessageBox box = new MessageBox(mActivity, MessageBox.ButtonStyle.OK_CANCEL, "提示", "删除？", mListener);
        box.show();
        assertEquals("提示", text(box, R.id.title));
        assertEquals("删除？", text(box, R.id.message));
        assertEquals("取消", text(box, R.id.tv_negative));
        // Either button reports and dismisses the box, and the box can be shown again afterwards.
        box.findViewById(R.id.tv_positive).performClick();
        assertFalse(box.isShowing());
        box.show();
        box.findViewById(R.id.tv_negative).performClick();
        assertFalse(box.isShowing());
        assertEquals("+-", mLog.toString());
    }

    @Test
    public void backReportsOnceByStyleAndNoneTapsRoot() {
        MessageBox save = new MessageBox(mActivity, MessageBox.ButtonStyle.CANCEL_OK, "t", "m", mListener);
        assertEquals("保存", text(save, R.id.tv_positive));
        assertEquals("删除", text(save, R.id.tv_negative));
        save.show();
        // For CANCEL_OK, back reports the positive side once and closes the box, whose positive
        // button reads 保存.
        save.onBackPressed();
        assertFalse(save.isShowing());
        assertEquals("+", mLog.toString());

        MessageBox yesNo = new MessageBox(mActivity, MessageBox.ButtonStyle.YES_NO, "t", "m", mListener);
        assertEquals("否", text(yesNo, R.id.tv_negative));
        yesNo.show();
        // For YES_NO, back reports the negative side instead and appends -.
        yesNo.onBackPressed();
        assertEquals("+-", mLog.toString());

        MessageBox none = new MessageBox(mActivity, MessageBox.ButtonStyle.NONE, "t", "m", mListener);
        none.show();
        assertEquals(View.GONE, none.findViewById(R.id.tv_positive).getVisibility());
        // With NONE the buttons are hidden, and a tap on the root layout reports positive but
        // leaves the box open.
        none.findViewById(R.id.root_layout).performClick();
        assertTrue(none.isShowing());
        assertEquals("+-+", mLog.toString());

        CloudDialog cloud = new CloudDialog(mActivity, CloudDialog.ButtonStyle.YES_NO, "t", "m", null,
                new CloudDialog.OnButtonClickListener() {
            public void positiveClicked() { mListener.positiveClicked(); }
            public void negativeClicked() { mListener.negativeClicked(); }
        });
        cloud.show();
        // CloudDialog's listener forwards to mListener, so its back press on YES_NO must add - and
        // close the dialog.
        cloud.onBackPressed();
        assertFalse(cloud.isShowing());
        assertEquals("+-+-", mLog.toString());
    }

    @Test
    public void editableBoxShowsTitleAndClosesOnlyWhenAccepted() {
        EditableMessageBox box = new EditableMessageBox(mActivity, MessageBox.ButtonStyle.CANCEL_OK,
                "修改昵称", "小明", mEditListener);
        box.show();
        assertEquals("修改昵称", text(box, R.id.title));
        assertEquals("小明", box.getEditText());

        EditText edit = (EditText) box.findViewById(R.id.edit_text);
        edit.setText("小红");
        // A tap on the field reports e and puts the cursor at its end: 小红 is two characters, so
        // the selection starts at 2.
        edit.performClick();
        assertEquals(2, edit.getSelectionStart());
        box.findViewById(R.id.tv_positive).performClick();
        // The first OK logs + but the box stays open because mAccept is false; the second OK
        // closes it.
        assertTrue(box.isShowing());
        mAccept = true;
        box.findViewById(R.id.tv_positive).performClick();
        assertFalse(box.isShowing());
        assertEquals("小红", box.getEditText());

        box.show();
        // Back on the editable box reports negative and closes it, which completes the log e++-.
        box.onBackPressed();
        assertFalse(box.isShowing());
        assertEquals("e++-", mLog.toString());
    }
}
