/*
 * Displays one text string in a tab page: newInstance stores the text in the arguments bundle
 * under "content", and onCreateView reads it back into the layout's TextView.
 */
package com.valrovan.damingecg.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovan.damingecg.R;

public class TabContentFragment extends Fragment {
    // 内容文本参数名
    private static final String EXTRA_CONTENT = "content";

    public static TabContentFragment newInstance(String content) {
        Bundle args = new Bundle();
        args.putString(EXTRA_CONTENT, content);

        TabContentFragment fragment = new TabContentFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_content, null);

        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        // getArguments() is null when the fragment was built with the plain constructor instead of
        // newInstance, so this line would then throw.
        tv_content.setText(getArguments().getString(EXTRA_CONTENT));

        return view;
    }
}
