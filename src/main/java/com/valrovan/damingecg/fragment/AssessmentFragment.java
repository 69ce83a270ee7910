package com.valrovan.damingecg.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.view.AssessmentView;

/**
 * Shows the assessment screen and lays an AssessmentView over it, sized from the gray circle
 * image.
 */
public class AssessmentFragment extends Fragment {

	private FrameLayout frameLayout;
	private ImageView grayCircle;
	private ImageView contentCircle;
	private AssessmentView av;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.assessment, container, false);
		bindView(view);
		return view;
	}

	private void bindView(View view) {
		frameLayout = (FrameLayout) view.findViewById(R.id.assessment_img_frame);
		grayCircle = (ImageView) view.findViewById(R.id.assessment_graycircle_iv);
		contentCircle = (ImageView) view.findViewById(R.id.assessment_contentcircle_iv);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// short delay before the assessment view is rebuilt from the measured circles
			Thread.sleep(500);
			// Drops the view added on an earlier resume before a new one is built, so only one
			// overlay remains.
			frameLayout.removeView(av);
			frameLayout.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							// Measured sizes exist only after layout, so they are read in the
							// pre-draw pass. For example, a 200 px gray circle around a 160 px
							// content circle gives an offset of 40.
							// Built once per resume: the listener goes before the view is added,
							// since adding it lays the frame out and draws again.
							frameLayout.getViewTreeObserver().removeOnPreDrawListener(this);
							int offset = grayCircle.getMeasuredWidth() - contentCircle.getMeasuredWidth();
							av = new AssessmentView(getActivity().getApplicationContext(), 1f, 24, grayCircle.getMeasuredWidth(), grayCircle.getMeasuredHeight(), offset);
							frameLayout.addView(av);
							return true;
						}
					});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
