package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import common.ui.UiUtils;

/**
 * Banner and interstitial ads of a screen. The owner builds bannerView and interstitial and
 * hangs them in; this class loads them, shows the banner row only while a banner is loaded and
 * shows an interstitial only when one is loaded. Nothing is requested while adsEnabled is false.
 */
public class AdManager
{
	/** Told when the banner row shows or hides. */
	public interface AdBannerListener
	{
		default void onBannerShown()
		{
		}

		default void onBannerHidden()
		{
		}
	}

	/** Looks of the banner: background colour, margin (px added to the row height) and padding. */
	public static class AdBannerStyle
	{
		public final int color;
		public final int margin;
		public final int paddingX;
		public final int paddingTop;
		public final int paddingBottom;

		public AdBannerStyle(int color, int margin, int paddingX, int paddingTop, int paddingBottom)
		{
			this.color = color;
			this.margin = margin;
			this.paddingX = paddingX;
			this.paddingTop = paddingTop;
			this.paddingBottom = paddingBottom;
		}
	}

	public final AdBannerListener listener;
	public final Context context;
	public final AppPrefs prefs;
	public final boolean adsEnabled;
	/** 1 child-directed, 2 general, 3 teens (see the request configuration in the owner). */
	public final int audience;
	/** Scrambled unit ids as handed in. */
	public final String bannerCode;
	public final String interstitialCode;
	/** Least seconds between two interstitials. */
	public final int interstitialInterval;
	public final boolean debug;

	public AdView bannerView;
	public InterstitialAd interstitial;
	public AdBannerStyle style = new AdBannerStyle(0, 0, 0, 0, 0);
	/** The row the banner hangs in, 0 before it is placed. */
	public int bannerLayoutId = 0;
	/** 1 while a banner is shown in its row, 0 otherwise. */
	public int adMode = 0;
	public long lastInterstitialTime = 0;

	public AdManager(AdBannerListener listener, Context context, AppPrefs prefs, boolean adsEnabled, int audience,
			String bannerCode, String interstitialCode, int interstitialInterval, boolean debug)
	{
		this.listener = listener;
		this.context = context;
		this.prefs = prefs;
		this.adsEnabled = adsEnabled;
		this.audience = audience;
		this.bannerCode = bannerCode;
		this.interstitialCode = interstitialCode;
		this.interstitialInterval = interstitialInterval;
		this.debug = debug;
	}

	public void setStyle(AdBannerStyle style)
	{
		this.style = style;
		if(bannerView == null) return;
		bannerView.setBackgroundColor(style.color);
		bannerView.setPadding(style.paddingX, style.paddingTop, style.paddingX, style.paddingBottom);
	}

	/** Takes the banner out of its row and drops it, so a new one can be set up (or none). */
	public void prepareBanner()
	{
		if(bannerView != null)
		{
			if(bannerView.getParent() instanceof ViewGroup)
				((ViewGroup) bannerView.getParent()).removeView(bannerView);
			bannerView.destroy();
			bannerView = null;
		}
		adMode = 0;
	}

	/**
	 * Height in px of the banner row: the banner (type 1 standard, 2 smart: its height follows
	 * the screen) plus padding dp, at least min dp, plus margin px.
	 */
	public int getBannerHeight(int type, int padding, int min, int margin)
	{
		float density = context.getResources().getDisplayMetrics().density;
		int screenDp = Math.round(context.getResources().getDisplayMetrics().heightPixels / density);
		int bannerDp = 50;
		if(type == 2)
			bannerDp = (screenDp <= 400) ? 32 : (screenDp <= 720) ? 50 : 90;
		return Math.round(Math.max(bannerDp + padding, min) * density) + margin;
	}

	public void loadBanner()
	{
		if(!adsEnabled || bannerView == null || bannerLayoutId == 0 || adMode == 1) return;
		bannerView.loadAd(new AdRequest.Builder().build());
	}

	public void loadInterstitial()
	{
		if(!adsEnabled || interstitial == null || interstitial.isLoaded() || interstitial.isLoading()) return;
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Shows a loaded interstitial, at most once per interstitialInterval seconds. Returns false
	 * when none was shown; a new one is then requested.
	 */
	public boolean showInterstitial()
	{
		if(!adsEnabled || interstitial == null) return false;
		if(!interstitial.isLoaded())
		{
			loadInterstitial();
			return false;
		}
		long now = SystemClock.elapsedRealtime();
		if(lastInterstitialTime != 0 && now - lastInterstitialTime < interstitialInterval * 1000L) return false;
		lastInterstitialTime = now;
		interstitial.show();
		return true;
	}

	/** Called by the banner's listener: the row shows. */
	public void onBannerLoaded()
	{
		adMode = 1;
		if(bannerLayoutId != 0) UiUtils.showView((Activity) context, bannerLayoutId);
		if(listener != null) listener.onBannerShown();
	}

	/** Called by the banner's listener: the row stays hidden. */
	public void onBannerFailed(int errorCode)
	{
		adMode = 0;
		if(debug) Log.d("AdManager", "Banner failed to load: " + errorCode);
		if(bannerLayoutId != 0) UiUtils.hideView((Activity) context, bannerLayoutId);
		if(listener != null) listener.onBannerHidden();
	}
}
