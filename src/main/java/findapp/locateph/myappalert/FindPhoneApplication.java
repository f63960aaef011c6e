package findapp.locateph.myappalert;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import findapp.locateph.myappalert.common.FindShare;

/**
 * Holds the one interstitial the screens share, and applies the call and notification flash
 * defaults that the boot receiver and the flash services read.
 */
public class FindPhoneApplication extends Application {
    private static FindPhoneApplication instance;
    public InterstitialAd mInterstitialAd;
    public AdRequest adRequest;

    public static FindPhoneApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FindShare.setFlashDefaultSharedPrefs(this);
        FindShare.setDefaultSharedPrefs(this);
        LoadAds();
    }

    /**
     * Makes a new interstitial and starts loading it, so callers can use mInterstitialAd at once.
     */
    public void LoadAds() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.inter_ad_unit_id));
        adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    public boolean isLoaded() {
        return mInterstitialAd.isLoaded();
    }

    /**
     * Shows the interstitial and returns true when one has loaded; otherwise returns false and the
     * caller goes on at once.
     */
    public boolean requestNewInterstitial() {
        if (isLoaded()) {
            mInterstitialAd.show();
            return true;
        }
        return false;
    }
}
