/*
 * Queues one request when its view is created and fills a plain string list from the reply. The
 * request handle exists only while a reply is pending: either callback clears it, and
 * onDestroyView cancels it if the view goes first. The host activity must implement Callback,
 * which supplies the school category used both to pick the subjects to show and to build each
 * row's text.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.util.Utils;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.JYToast;
import com.zyt.common.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Lists the textbooks (subjects) the server has for the user's school stage, from
 * JYVolley.getTextbookInfo: "data" holds {subject, count}, and a subject id's tens digit is the
 * stage (1 primary, 2 junior, 3 senior), as in the school request's category.
 */
public class TextBookFragment extends BaseFragment implements Response.ResponseListener<JSONObject> {

    private Callback mCallback;
    private ArrayAdapter<String> mAdapter;
    private Request mRequest;

    public static TextBookFragment newInstance() {
        return new TextBookFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            // Checking here fails at attach time, instead of failing later when the first reply
            // reads the category.
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The activity that contains TextBookFragment should implements TextBookFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_textbook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeaderSearchView header = findView(R.id.header);
        header.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView leftView, boolean enable) {
                // The header's left view acts as back for the host activity.
                onActivityBackPressed();
            }
        });
        // Created before the request is queued, so a reply always finds an adapter.
        mAdapter = new ArrayAdapter<String>(getActivityContext(), android.R.layout.simple_list_item_1);
        ListView listView = findView(R.id.list);
        listView.setAdapter(mAdapter);

        mRequest = JYVolley.getInstance().getTextbookInfo(this);
        JYVolley.getInstance().getRequestQueue().add(mRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRequest != null) {
            // Cancelling keeps a late reply from reaching the adapter and resources of a view that
            // no longer exists.
            mRequest.cancel();
            mRequest = null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared so that onDestroyView does not cancel a request that has already finished.
        mRequest = null;
        JYToast.makeText(getActivityContext(), R.string.textbook_load_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject response) {
        mRequest = null;
        JSONArray data = response.optJSONArray("data");
        if (data == null) {
            // A reply without a "data" array is shown as the same load failure as a network error,
            // with a null error.
            onErrorResponse(null);
            return;
        }
        String category = mCallback.getCategory();
        // R.array.schools is in stage order, so its index + 1 is the stage number.
        int stage = Arrays.asList(getResources().getStringArray(R.array.schools)).indexOf(category) + 1;
        // Integer division picks the tens digit; for example, a category at array index 1 gives
        // stage 2, so subject 23 (23/10 = 2) is shown and 31 is skipped. A category missing from
        // the array gives indexOf -1 and stage 0.
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item != null && item.optInt("subject") / 10 == stage) {
                // Rows are appended and never cleared; each is formatted from the category, the
                // subject name and the count.
                mAdapter.add(getString(R.string.textbook_item, category,
                        Utils.getSubjectNameByID(item.optInt("subject")), item.optInt("count")));
            }
        }
    }

    public interface Callback {
        /**
         * Expected to return one of the names in R.array.schools, since the stage is derived from
         * its position there.
         */
        public String getCategory();
    }
}
