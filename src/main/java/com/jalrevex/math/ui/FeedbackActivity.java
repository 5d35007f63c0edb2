/*
 * Shows the user's feedback conversation with the developers and lets the user send new messages
 * or clear the visible list. onCreate wires the views, builds a fixed welcome message as a list
 * header and restores any earlier clearing from shared preferences. It then calls sync(false) to
 * load replies, while the commit button adds the typed text to the conversation and calls
 * sync(true). Both paths end in the same listener, which refreshes the adapter from the
 * conversation's reply list and shows the clear button once there is at least one row. The clear
 * button's visibility follows whether a header or any reply is still shown.
 */
package com.jalrevex.math.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.math.R;
import com.jalrevex.math.external.SIMCardInfo;
import com.jalrevex.math.widget.JYToast;
import com.jalrevex.math.widget.MessageBox;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedbackActivity extends SwipableActivity implements View.OnClickListener {

    private ImageButton mBtnClear;
    private EditText mFeedbackTxt;
    private ListView mMsgList;
    /**
     * Owns the default conversation and the user contact info sent with each reply; set once in
     * onCreate.
     */
    FeedbackAgent mAgent;
    private Conversation mConversation;
    /**
     * Last reply list taken from the conversation in onReceiveDevReply; the adapter is given the
     * same list.
     */
    private List<Reply> rList;
    private UMFeedbackListAdapter mAdapter;
    private View btnCommit;
    private View mEmptyView;
    private View mListHeader;
    /**
     * Built on the first clear request and reused afterwards, so the confirm listener below is
     * created only once.
     */
    private MessageBox mMessageBox = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        super.initGestures();

        super.initHeader();

        mAgent = new FeedbackAgent(this);
        mConversation = mAgent.getDefaultConversation();

        btnCommit = findViewById(R.id.btn_commit);
        mEmptyView = findViewById(R.id.iv_empty);
        mMsgList = findViewById(R.id.msg_list);
        mBtnClear = findViewById(R.id.btn_clear);
        mBtnClear.setOnClickListener(this);
        initListHeader();

        SharedPreferences stamp = getSharedPreferences("com.jalrevex.math", MODE_PRIVATE);
        // A stored clearing time means the user emptied the list before, so the empty image is
        // shown when no rows remain; on a first visit no empty view is set.
        if (stamp.getLong("Clearing_time", 0) > 0) {
            mMsgList.setEmptyView(mEmptyView);
        }
        // The header is added before the adapter is set and removed again if it was cleared
        // earlier, so the welcome message does not come back after clearing.
        mMsgList.addHeaderView(mListHeader);
        if (getSharedPreferences("com.jalrevex.math", MODE_PRIVATE).getBoolean("hasClearedFeedback", false)) {
            mMsgList.removeHeaderView(mListHeader);
        }

        mAdapter = new UMFeedbackListAdapter(this);
        mMsgList.setAdapter(mAdapter);
        mFeedbackTxt = findViewById(R.id.feedback);

        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //友盟统计
                MobclickAgent.onEvent(FeedbackActivity.this, "common_click", "提交反馈");

                String text = mFeedbackTxt.getText().toString();
                // Whitespace-only text counts as empty and is rejected with a toast; nothing is
                // sent.
                if (text == null || "".equals(text.trim())) {
                    JYToast.makeText(getApplicationContext(),
                            "反馈内容不能为空！",
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    SIMCardInfo simCardInfo = new SIMCardInfo(FeedbackActivity.this);

                    UserInfo info = mAgent.getUserInfo();
                    if (info == null) {
                        info = new UserInfo();
                    }
                    Map<String, String> contact = info.getContact();
                    if (contact == null) {
                        contact = new HashMap<String, String>();
                    }
                    // The device phone number is stored under the "plain" contact key, replacing
                    // any earlier value there, and the updated info is saved to the agent before
                    // the reply is queued.
                    contact.put("plain", simCardInfo.getNativePhoneNumber()); // 手机
                    info.setContact(contact);
                    mAgent.setUserInfo(info);
                    mConversation.addUserReply(text);
                    // Passing true makes the send callback clear the input and show the success
                    // toast.
                    sync(true);
                }
            }
        });

        SharedPreferences setting = getPreferences();
        // Opening this screen resets the feedback_new flag, then sync(false) pulls replies without
        // touching the input box.
        setting.edit().putBoolean("feedback_new", false).apply();
        sync(false);
    }

    @Override
    protected void onResume() {
        // The clear button is hidden only when the header is gone and the adapter has no rows, the
        // same condition onClick checks before offering to clear.
        if (mMsgList.getHeaderViewsCount() == 0 && mAdapter.getCount() == 0)
            mBtnClear.setVisibility(View.INVISIBLE);
        else
            mBtnClear.setVisibility(View.VISIBLE);
        super.onResume();
    }

    private void initListHeader() {
        mListHeader = View.inflate(this, R.layout.feedback_from_item, null);
        TextView content = mListHeader.findViewById(R.id.tv_message_content);
        TextView time = mListHeader.findViewById(R.id.tv_message_time);
        content.setText(R.string.feedback_default_msg);
        // The pattern has no year, so a parsed value keeps only month, day and time; if the stored
        // time is missing or unparsable, the exception is printed and date stays 0.
        long date = 0;
        try {
            date = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).
                    parse(getPreferences().getString("feedback_default_time", "")).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("D", Locale.CHINA);
        SimpleDateFormat sdf2;
        // "D" is the day of the year, so when the stored time falls on a different day-of-year
        // than now the header shows month and day (M月d日), otherwise only hours and minutes; the
        // year is never compared.
        if (Integer.parseInt(sdf.format(date)) != Integer.parseInt(sdf.format(System.currentTimeMillis()))) {
            sdf2 = new SimpleDateFormat("M月d日", Locale.CHINA);
        } else {
            sdf2 = new SimpleDateFormat("HH:mm", Locale.CHINA);
        }
        time.setText(sdf2.format(date));
    }

    /**
     * Both onCreate and the commit button go through here; sendingReply only decides whether the
     * send callback touches the UI, while the receive callback always refreshes the list.
     */
    void sync(final boolean sendingReply) {
        // 会话同步回调
        Conversation.SyncListener listener = new Conversation.SyncListener() {
            @Override
            public void onSendUserReply(List<Reply> replies) {
                // On the initial sync(false) the input is left as it is and no toast appears.
                if (!sendingReply) return;
                mFeedbackTxt.setText("");
                mBtnClear.setVisibility(View.VISIBLE);
                JYToast.makeText(getApplicationContext(),
                        "反馈已发送成功，感谢支持！",
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReceiveDevReply(List<DevReply> list) {
                // The list is reread from the conversation rather than built from the dev replies
                // passed in.
                rList = mConversation.getReplyList();
                mAdapter.setList(rList);
                // Scrolling and showing the clear button need at least one reply.
                if (mAdapter.getCount() > 0) {
                    mMsgList.setSelection(mAdapter.getCount() - 1);
                    mBtnClear.setVisibility(View.VISIBLE);
                }
            }
        };
        mConversation.sync(listener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_clear)
            if (mAdapter != null && !mAdapter.isEmpty() || (mMsgList != null && mMsgList.getHeaderViewsCount() > 0)) {
                if (mMessageBox == null) {
                    mMessageBox = new MessageBox(this, MessageBox.ButtonStyle.OK_CANCEL, "提示", "确认要删除所有消息？",
                            new MessageBox.OnButtonClickListener() {
                                @Override
                                public void positiveClicked() {
                                    // Clearing empties the adapter and removes the header, then
                                    // writes the clearing time and hasClearedFeedback so onCreate
                                    // restores the same empty state on the next visit.
                                    mAdapter.clear();
                                    mMsgList.removeHeaderView(mListHeader);
                                    mMsgList.setEmptyView(mEmptyView);
                                    mBtnClear.setVisibility(View.INVISIBLE);
                                    long currentTime = new Date().getTime();
                                    getSharedPreferences("com.jalrevex.math", MODE_PRIVATE)
                                            .edit()
                                            .putLong("Clearing_time", currentTime)
                                            .putBoolean("hasClearedFeedback", true)
                                            .apply();
                                }

                                @Override
                                public void negativeClicked() {
                                }
                            });
                }
                // Button labels are set before every show, including when the box is reused.
                mMessageBox.setPositive(R.string.delete);
                mMessageBox.setNegative(R.string.remain);
                mMessageBox.show();
            }
    }
}
