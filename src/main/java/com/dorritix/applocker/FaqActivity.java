/*
 * Shows a FAQ list in which tapping a question expands its answer and collapses any other, so at
 * most one answer is open. The questions and answers arrays are parallel, matched by position, and
 * the static click index is shared between the activity, which updates it on taps, and the static
 * HelpAdapter, which reads it in getView after notifyDataSetChanged.
 */
package com.dorritix.applocker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class FaqActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private static int[] questions = {
            R.string.q_cannot_uninstall,
            R.string.q_disable_safelock,
            R.string.q_forget_password,
            R.string.q_not_work,
            R.string.q_problem
    };

    private static int[] answers = {
            R.string.a_cannot_uninstall,
            R.string.a_disable_safelock,
            R.string.a_forget_password,
            R.string.a_not_work,
            R.string.a_problem
    };

    /**
     * Position of the expanded item, or -1 when none is open; being static, it outlives the
     * activity and is reset in initToolbar.
     */
    static int click = -1;

    /**
     * Also builds the list, so it must run after setContentView, as onCreate does, for
     * findViewById to find the ListView.
     */
    @Override
    protected void initToolbar() {
        super.initToolbar();
        tvTitle.setText(R.string.title_faq);

        mListView = findViewById(R.id.listview);
        click = -1;
        mAdapter = new HelpAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    private HelpAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        initToolbar();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Tapping the open item collapses it; tapping any other item opens that one and closes the
        // previous one.
        if (i == click) {
            click = -1;
        } else {
            click = i;
        }
        mAdapter.notifyDataSetChanged();
    }

    static class HelpAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        HelpAdapter(Activity context) {
            mInflater = context.getLayoutInflater();
        }

        /**
         * getItem and getItemId return placeholders; getView reads the arrays directly by
         * position.
         */
        @Override
        public int getCount() {
            return questions.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = mInflater.inflate(R.layout.adapter_item_faq, viewGroup, false);
            }

            TextView tvNumber = view.findViewById(R.id.tv_item_faq_number);
            TextView tvQuestion = view.findViewById(R.id.tv_item_faq_question);
            TextView tvAnswer = view.findViewById(R.id.tv_item_faq_answer);

            // Positions are zero-based, so the first question is labelled "1".
            tvNumber.setText(i+1 + "");
            tvQuestion.setText(questions[i]);
            tvAnswer.setText(answers[i]);

            // Recycled views must have visibility set both ways or a reused row could keep an
            // expanded answer.
            if (click == i) {
                tvAnswer.setVisibility(View.VISIBLE);
            } else {
                tvAnswer.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
