/*
 * Shows the Me tab: a header with the user's name, account and four shortcuts, over a settings
 * list whose rows depend on the user's role and login mode. All state lives in
 * BaseApplication.userData and BaseApplication.newReportCount. onCreateView only finds views and
 * wires listeners, and onResume copies the shared state into them each time the tab returns, so
 * changes made on other screens show up on return. onRowClick maps taps by position and must
 * follow the same branching SetAdapter uses to build the rows.
 */
package com.valrovan.damingecg.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.ExamineProgressActivity;
import com.valrovan.damingecg.activity.GuardianActivity;
import com.valrovan.damingecg.activity.MyMessageForFirstLoginActivity;
import com.valrovan.damingecg.activity.PayRecordActivity;
import com.valrovan.damingecg.activity.PrivateLaw;
import com.valrovan.damingecg.activity.SetActivity;
import com.valrovan.damingecg.activity.WebViewActivity;
import com.valrovan.damingecg.activity.directUse;
import com.valrovan.damingecg.adapter.AboutAdapter;
import com.valrovan.damingecg.adapter.SetAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.utils.Program;

/**
 * Me tab: the signed-in user's header (profile, payment records, the server's subscription page,
 * review records) over SetAdapter's
 * rows (family members, settings, about; a guardian gets profile and settings).
 */
public class MyInfoFragment extends Fragment {

    private TextView mNameTv;
    private TextView mAccountTv;
    private View mPayRecordTv;
    private View mSubscribeTv;
    private View mExamDot;
    private SetAdapter mSetAdapter;

    /**
     * One listener serves all four header views and picks the screen by the clicked view's id; any
     * other id falls to default and does nothing.
     */
    private View.OnClickListener headerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.my_info_profile:
                    startActivity(new Intent(getActivity(), MyMessageForFirstLoginActivity.class));
                    break;
                case R.id.my_info_pay_record:
                    startActivity(new Intent(getActivity(), PayRecordActivity.class));
                    break;
                case R.id.my_info_subscribe:
                    // WebViewActivity gets the address in the "URL" extra; onResume hides this
                    // shortcut when subscribeUrl is empty.
                    startActivity(new Intent(getActivity(), WebViewActivity.class)
                            .putExtra("URL", BaseApplication.userData.subscribeUrl));
                    break;
                case R.id.my_info_exam_record:
                    // The new-report mark (BaseService.haveReport) is read once it is opened.
                    BaseApplication.newReportCount = 0;
                    startActivity(new Intent(getActivity(), ExamineProgressActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_info, container, false);
        mNameTv = (TextView) view.findViewById(R.id.my_info_name);
        mAccountTv = (TextView) view.findViewById(R.id.my_info_account);
        mPayRecordTv = view.findViewById(R.id.my_info_pay_record);
        mExamDot = view.findViewById(R.id.my_info_exam_dot);
        // Every header view gets the same listener; the views whose text or visibility changes
        // later are kept in fields for onResume.
        view.findViewById(R.id.my_info_profile).setOnClickListener(headerListener);
        mPayRecordTv.setOnClickListener(headerListener);
        mSubscribeTv = view.findViewById(R.id.my_info_subscribe);
        mSubscribeTv.setOnClickListener(headerListener);
        view.findViewById(R.id.my_info_exam_record).setOnClickListener(headerListener);

        ListView listView = (ListView) view.findViewById(R.id.my_info_list);
        // Kept so onResume can redraw the rows, which depend on userData.
        mSetAdapter = new SetAdapter(getActivity());
        listView.setAdapter(mSetAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onRowClick(position);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile screen may have changed the name, and a service may have marked a new report.
        String name = BaseApplication.userData.name;
        // Falls back to the login name myName when no display name is set, so a null or empty name
        // shows the account text on both lines.
        mNameTv.setText(name == null || name.length() == 0 ? BaseApplication.userData.myName : name);
        mAccountTv.setText(BaseApplication.userData.myName);
        // Payments are offered only when the server's appConfig allows them, as in SetAdapter.
        mPayRecordTv.setVisibility(BaseApplication.userData.openMode ? View.VISIBLE : View.INVISIBLE);
        // The subscription page only when the server names one.
        mSubscribeTv.setVisibility(Program.isEmpty(BaseApplication.userData.subscribeUrl) ? View.GONE : View.VISIBLE);
        // The payment shortcut turns INVISIBLE and keeps its space, while the subscription link
        // and this dot use GONE and take none. The dot shows while newReportCount is above zero,
        // and the exam-record click resets that count.
        mExamDot.setVisibility(BaseApplication.newReportCount > 0 ? View.VISIBLE : View.GONE);
        // Redraws the rows so that a role or loginMode changed elsewhere is reflected before the
        // next tap reaches onRowClick.
        mSetAdapter.notifyDataSetChanged();
    }

    /** Rows in SetAdapter's order: the role is checked before loginMode 2, as the adapter does. */
    private void onRowClick(int position) {
        // A guardian gets two rows: position 0 opens the profile and any other position opens
        // settings. The role test comes first, so a guardian with loginMode 2 still gets these
        // screens.
        if ("guardian".equals(BaseApplication.userData.role)) {
            // my_message, password_set
            startActivity(new Intent(getActivity(), position == 0
                    ? MyMessageForFirstLoginActivity.class : SetActivity.class));
        } else if (BaseApplication.userData.loginMode == 2) {
            // init_pose: no screen or service takes it yet.
        } else if (position == 0) {
            // For other users, 0 is family members, 1 is settings, and 2 or more opens the about
            // dialog.
            startActivity(new Intent(getActivity(), GuardianActivity.class));
        } else if (position == 1) {
            startActivity(new Intent(getActivity(), SetActivity.class));
        } else {
            showAbout();
        }
    }

    /** AboutAdapter's rows: hotline, service terms, privacy policy, help. */
    private void showAbout() {
        // The dialog closes itself after a tap on any row; which is that row's position in
        // AboutAdapter.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_us)
                .setAdapter(new AboutAdapter(getActivity()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // ACTION_DIAL only fills the dialer with serverNumber and the user
                                // still places the call, so no call permission is needed.
                                startActivity(new Intent(Intent.ACTION_DIAL,
                                        Uri.parse("tel:" + BaseApplication.userData.serverNumber)));
                                break;
                            case 1:
                                // The terms text is a string resource shown in a second dialog,
                                // whose OK button only closes it.
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.service_item)
                                        .setMessage(R.string.service_item_content)
                                        .setPositiveButton(R.string.ensure, null).show();
                                break;
                            case 2:
                                startActivity(new Intent(getActivity(), PrivateLaw.class));
                                break;
                            default:
                                // Any position past 2 opens the help screen.
                                startActivity(new Intent(getActivity(), directUse.class));
                                break;
                        }
                    }
                }).show();
    }
}
