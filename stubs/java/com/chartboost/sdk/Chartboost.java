/*
 * Stand-in for the Chartboost SDK: an interstitial is a plain placeholder view over the activity, and
 * back closes it while it shows.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Chartboost
{
	static final Chartboost s_cShared = new Chartboost();

	Activity m_cActivity = null;
	View m_cInterstitial = null;

	public static Chartboost sharedChartboost()
	{
		return s_cShared;
	}

	public void onCreate(Activity cActivity, String szAppID, String szAppSignature, Object cDelegate)
	{
		m_cActivity = cActivity;
		m_cInterstitial = null;
	}

	public void onStart(Activity cActivity)
	{
		m_cActivity = cActivity;
	}

	/**
	 * Empty in this stub, where the Chartboost SDK begins a session with its service.
	 */
	public void startSession()
	{
	}

	public void onStop(Activity cActivity)
	{
	}

	public void onDestroy(Activity cActivity)
	{
		close();
		m_cActivity = null;
	}

	public boolean onBackPressed()
	{
		return close();
	}

	public void showInterstitial()
	{
		final Activity cActivity = m_cActivity;
		if (null != cActivity)
		{
			cActivity.runOnUiThread(() -> {
				if (null == m_cInterstitial)
				{
					TextView cView = new TextView(cActivity);
					cView.setText("Ad");
					cView.setTextColor(Color.WHITE);
					cView.setBackgroundColor(Color.rgb(0, 90, 160));
					cView.setGravity(Gravity.CENTER);
					cActivity.addContentView(cView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					m_cInterstitial = cView;
				}
			});
		}
	}

	boolean close()
	{
		if (null == m_cInterstitial)
		{
			return false;
		}
		((ViewGroup) m_cInterstitial.getParent()).removeView(m_cInterstitial);
		m_cInterstitial = null;
		return true;
	}
}
