/*
 * Main activity that binds to the background connection service and mirrors the service's servers
 * and channels as pager pages. When the service connects, the activity first runs any queued work.
 * It then either rebuilds its server cache from the service, or auto-connects saved servers and
 * shows the home screen if nothing starts. Event handlers are registered only between onResume and
 * onPause; they keep the adapter's cache current and switch, add, title and remove pages. Every
 * position lookup walks the same order: leading stand-alone pages, each server followed by its
 * channels, then trailing stand-alone pages.
 */
package com.obderex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManagerHelper;
import android.support.v4.view.AdvancedPagerTitleStrip;
import android.support.v4.view.InversedGutterViewPager;
import android.support.v4.view.InversedGutterViewPager.*;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obderex.db.Database;
import com.obderex.dialog.InputTextDialog;
import com.obderex.dialog.QuickStartDialog;
import com.obderex.dialog.ServersDialog;
import com.obderex.dialog.WhatsNewDialog;
import com.obderex.dialog.WindowsDialog;
import com.obderex.dialog.WindowsDialog.Item;
import com.obderex.dialog.WindowsDialog.OnItemSelectedListener;
import com.obderex.events.CacheChannelEvent;
import com.obderex.events.CacheServerEvent;
import com.obderex.events.ChangeViewEvent;
import com.obderex.events.ClearChannelCacheEvent;
import com.obderex.events.InvalidateOptionsMenuEvent;
import com.obderex.events.LaunchServerConnectionEvent;
import com.obderex.events.RemoveChannelFromCacheEvent;
import com.obderex.events.RemoveServerFromCacheEvent;
import com.obderex.events.RequestNewNickEvent;
import com.obderex.events.ToastEvent;
import com.obderex.events.UpdatePagerEvent;
import com.obderex.events.UpdateTitleEvent;
import com.obderex.events.UpdateTitleStripEvent;
import com.obderex.fish.PRNGFixes;
import com.obderex.fragment.BaseChannelFragment;
import com.obderex.fragment.ChannelFragment;
import com.obderex.fragment.HomeFragment;
import com.obderex.fragment.PageFragment;
import com.obderex.fragment.ServerFragment;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.Server.Data;
import com.obderex.irc.Service;
import com.obderex.irc.Service.Binder;
import com.obderex.irc.User;
import com.obderex.notifications.NotificationFactory;
import com.obderex.parser.MessageFormatter;
import com.obderex.preference.gingerbread.Preferences;
import com.obderex.preference.honeycomb.PreferencesHC;
import com.obderex.theme.Theme;
import com.obderex.theme.ThemeParser;
import com.obderex.theme.Utilities;
import com.obderex.theme.Utilities.*;
import com.obderex.utils.ObdeRexExceptionHandler;
import com.obderex.utils.Logcat;
import com.obderex.utils.billing.BillingHelper;
import com.obderex.utils.billing.BillingResult;
import com.obderex.utils.billing.InventoryListener;
import com.obderex.utils.billing.KeyProvider;
import com.obderex.utils.billing.Purchase;
import com.obderex.utils.billing.PurchaseListener;
import com.obderex.utils.billing.Inventory;
import com.obderex.utils.billing.SetupFinishedListener;

import de.greenrobot.event.EventBus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Acts as its own pager page-change listener, title-strip long-click listener, input-dialog
 * validator and windows-dialog selection handler.
 */
public class ObdeRex extends AnalyticsActivity implements InversedGutterViewPager.OnPageChangeListener, View.OnLongClickListener, InputTextDialog.OnInputTextStateChanged, WindowsDialog.OnItemSelectedListener {
    private final static String          TAG = "ObdeRex";
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    InversedGutterViewPager mPager;
    private AdvancedPagerTitleStrip mTitleStrip;
    final ArrayList<PageFragment> mPageList = new ArrayList<>();
    /**
     * Null until the connection callback runs, and null again after unbinding or disconnection.
     * Several methods below dereference it without a check, so they may only run while the service
     * is bound.
     */
    Service                      mBoundService = null;
    /**
     * Address taken from an ACTION_VIEW intent. It is connected to when the service binds with no
     * servers, or straight away from onResume.
     */
    Uri mExternalUri = null;
    /**
     * Set only by the exit dialog. onDestroy stops the service when it is true; otherwise the
     * service outlives the activity.
     */
    boolean mStopRequested;
    BillingHelper mIabHelper;
    /**
     * Becomes true once billing setup has reported, whether setup succeeded or not. The upgrade
     * item also requires a non-null helper.
     */
    boolean mIabHelperSetup;
    /**
     * Starts true. It is cleared by a matching premium package, by a premium purchase found in
     * inventory, or by the value saved in the instance state.
     */
    boolean mAdsEnabled = true;
    private int mShortAnimationDuration;
    
    /**
     * Work waiting for the service. onServiceConnected runs all of it and then sets the list to
     * null, which tells runWithService to run later work immediately. Guarded by the lock below.
     */
    List<Runnable> mServiceRunnables = new ArrayList<>();
    final Object mServiceRunnablesLock = new Object(); 
    
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			mBoundService = ((Service.Binder)service).getService();

			Log.i(TAG, "Service connected");

			Log.i(TAG, mBoundService.getServerList().size() + " servers stored in the service");

			// Queued work runs as soon as mBoundService is set. The list is nulled under the same
			// lock that runWithService uses, so nothing can be queued after this point.
			synchronized(mServiceRunnablesLock) {
	            for (Runnable r : mServiceRunnables) {
	                r.run();
	            }
	            mServiceRunnables = null;
            }

			// Servers already held by the service mean the activity was recreated while its
			// connections stayed up. In that case the home screen is removed and the adapter cache
			// is rebuilt from the service on the UI thread.
			if (mBoundService.getServerList().size() > 0) {
			    removeHomeScreen();
			    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronizeActivityWithService();	    
                    }
            	});			    
			} else {
			    // Fresh start: each saved server marked auto-connect, and any external address,
			    // launches a connection through the event bus. The home screen is shown only if
			    // none of them does.
			    getAdapter().clear();
			    boolean doNotLoadHomeScreen;
			    
			    // Connect to servers set to "Autoconnect"
			    doNotLoadHomeScreen = true;
                for (Server.Data data : Database.sServers) {
    		        if (data.isAutoConnect()) {
    		            EventBus.getDefault().post(new LaunchServerConnectionEvent(data));
    		            doNotLoadHomeScreen = false;
    		        }
    			}
                
                // Connect to the external URI
                if (mExternalUri != null) {
                    EventBus.getDefault().post(new LaunchServerConnectionEvent(mExternalUri));
                    doNotLoadHomeScreen = false;
                }
                
                if (doNotLoadHomeScreen) {
                    showHomeScreen();
                } else {
                    removeHomeScreen();
                }
			}

			NotificationFactory.getInstance().updateMainNotification();
        }

        @Override
		public void onServiceDisconnected(final ComponentName className) {
			Log.i(TAG, "Service disconnected");
			// Cached pages stay in the adapter; only the service handle is dropped, so paths that
			// depend on the service see null.
			mBoundService = null;
        }
    };
    
    /**
     * Splits a typed address into the host, an optional + that marks a secured connection, and up
     * to five port digits. E.g. host:+6697 gives host, + and 6697, and host:7000 gives host, null
     * and 7000. A bare host leaves both later groups null. The lazy host group stops before the
     * optional colon.
     */
    final Pattern mServerPattern = Pattern.compile("^(.*?):?(\\+)?([0-9]{1,5})?$");
    
    public ObdeRex() {
        super();
        // Installs a wrapping uncaught-exception handler that keeps the previous default handler,
        // before any lifecycle method runs. A failure here is only logged.
        try {
            mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new ObdeRexExceptionHandler(this, mDefaultExceptionHandler));
        } catch (Exception e) {
            Log.e(TAG, "Exception when creating exception handler: " + e);
        }
    }
    
    /**
     * Rebuilds the adapter's server cache from every server the service holds, refreshes the pager
     * once, and then reselects the page of the service's current controller.
     */
    protected void synchronizeActivityWithService() {
        if (mBoundService != null) {
            Log.i (TAG, "Synchronize activity with service. " + mBoundService.getServerList().size() + " values found.");
            final SparseArray<Server> serversList = mBoundService.getServerList();
            // The service's list is locked while it is read, so code that synchronizes on the same
            // list cannot change entries mid-loop. Each cacheServer call skips its own adapter
            // refresh; the single refresh comes after the loop.
            synchronized(serversList) {
                int size = serversList.size();
                if (size > 0) {
                    for (int i = 0; i < size; ++i) {
                        cacheServer(serversList.keyAt(i), serversList.valueAt(i), false);
                    }
                }
            }

            // Called directly rather than posted, so the pager is already refreshed when the
            // ChangeViewEvent below is posted.
            onEventMainThread(new UpdatePagerEvent());

            Channel controller = mBoundService.getCurrentController();

            if (controller != null) {
                EventBus.getDefault().post(new ChangeViewEvent(controller));
            }
        }
    }

    public PageFragment getCurrentView() {
        // create is true, so asking for the current page builds a missing server or channel
        // fragment.
        return getPageAtPosition(mPager.getCurrentItem(), true);
    }

    public boolean isNetworkUp() {
        // Treats the network as up while no service is bound.
        return mBoundService == null || mBoundService.isNetworkUp();
    }

    public void showWindowsDialog(PageFragment fragment) {
        // Needs a bound service. A null argument means the page currently shown. Only channel
        // pages supply a current channel to getChannelsList.
        Channel tabChannel = null;

        if (fragment == null) {
            fragment = getCurrentView();
        }

        if (fragment instanceof ChannelFragment) {
            tabChannel = ((ChannelFragment)fragment).getController();
        }

        ArrayList<Channel> channels = mBoundService.getChannelsList(tabChannel, true);

        // There is nothing to switch to: either no channels, or the only one listed is the channel
        // already on screen.
        if (channels == null || channels.isEmpty() || (channels.size() == 1 && fragment != null && channels.get(0).equals(tabChannel))) {
            return;
        }

        // The user list is closed before the dialog is shown over it.
        if (fragment instanceof ChannelFragment) {
        	((ChannelFragment)fragment).closeUserList();
        }

        WindowsDialog.newInstance(null, channels).show(getSupportFragmentManager(), "obderex:dialog:windows");
    }

    public boolean isWindowsMenuItemVisible() {
        // With no page the item is hidden. In the single-server case with no stand-alone pages,
        // the item is shown only when the server page has channels; every other case shows it.
        PageFragment fragment = getCurrentView();

        if (fragment == null) {
            return false;
        } else if (mPageList.size() == 0 && fragment instanceof ServerFragment && mBoundService.getServerCount() <= 1) {
            final ServerFragment serverFragment = ((ServerFragment)fragment);
            // The server page is not tied to its controller yet, so the item stays hidden for now
            // and a menu rebuild is queued on the fragment to ask again later.
            if (serverFragment.getController() == null) {
                serverFragment.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidateOptionsMenu();
                    }                    
                });
                return false;
            }
            return serverFragment.getServer().getChannelsCount() != 0;
        } else {
            return true;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

    boolean doBindService() {
        // Starts the service before binding with flags 0, so as a started service it keeps running
        // after the activity unbinds. Returns false when already bound or when binding fails.
        boolean bound = false;

        if (mBoundService == null) {
			Intent serviceIntent = new Intent(this, Service.class);
            startService(serviceIntent);
            bound = bindService(serviceIntent, mConnection, 0);
            Log.i(TAG, "Service started? " + bound);
        }
        
        return bound;
    }

    void doUnbindService() {
        if (mBoundService != null) {
            unbindService(mConnection);
            mBoundService = null;
        }
    }

    void stopService() {
		Intent serviceIntent = new Intent(this, Service.class);
		// Called only from onDestroy, after the user has chosen Exit.
		stopService(serviceIntent);
	}
    
    private Utilities.Theme getTheme(final List<Utilities.Theme> themes, final String themeName) {
        // Linear search by exact name; returns null when no theme matches.
        for (Utilities.Theme theme : themes) {
            if (theme.name.equals(themeName)) {
                return theme;
            }
        }
        return null;
    }
    
    private void loadTheme() {
        // Must run before super.onCreate and setContentView, so that the style chosen here applies
        // to every view inflated afterwards. On any parse failure it shows the error, resets the
        // theme preference to classic, and falls back to the bundled theme resource with the dark
        // style; errors from that fallback are ignored.
        String error = null;
        ThemeParser tp = new ThemeParser();
        try {
	        List<Utilities.Theme> themes = Utilities.getThemes(this);
	        // Uses the theme named by the preference, falling back to classic when the named theme
	        // is no longer listed.
	        Utilities.Theme theme = getTheme(themes,
                com.obderex.utils.Utilities.getPreferences().getString("theme", "classic"));

	        if (theme == null) {
	            theme = getTheme(themes, "classic");
	        }
	        
	        assert(theme != null);
	
	        Theme t;
	        // A theme without a file is bundled and parsed from its resource id; otherwise it is
	        // parsed from its file.
	        if (theme.file == null) {
	            t = tp.parse(this, theme.id);
	        } else {
	            InputStream input = new FileInputStream(theme.file);
	            t = tp.parse(input);
	        }
	        
	        // Values the parsed theme leaves unset are filled from the default theme before it is
	        // installed globally.
	        t.fillWithDefaultTheme(this);
	        Log.i(TAG, "Chosen theme: " + theme.displayName);
	        Theme.setTheme(t);
	        setTheme(t.getParentTheme() != 0 ? R.style.ObdeRex_Theme : R.style.ObdeRex_Theme_Dark);
        } catch (final SAXException e) {
            error = getString(R.string.theme_error, e.getMessage());
        } catch (final IOException e) {
            error = getString(R.string.theme_error, e.getMessage());
        } catch (final ParserConfigurationException e) {
            error = getString(R.string.theme_error, e.getMessage());
        }
        
        // A successful load returns here; the fallback below runs only after a parse error.
        if (error != null) {
            Log.e(TAG, error);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            SharedPreferences.Editor ed = com.obderex.utils.Utilities.getPreferences().edit();
            ed.putString("theme", "classic");
            ed.apply();
        } else {
            return;
        }
        
        try {
			Theme t = tp.parse(this, R.xml.theme);
        	Theme.setTheme(t);
        	setTheme(R.style.ObdeRex_Theme_Dark);
        } catch (final SAXException e) {
        } catch (final IOException e) {
        } catch (final ParserConfigurationException e) {
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        PRNGFixes.apply();

        // Runs Logcat.clear on its own thread so that onCreate continues without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logcat.clear();
            }
        }).start();;
     
        final Intent intent = getIntent();
        final String action = intent.getAction();
        // The launch intent is cleared after it is read, so onResume finds no intent. The
        // ACTION_VIEW address stored below is then acted on only by the service connection
        // callback.
        setIntent(null);

        Log.d(TAG, "ObdeRex activity created ; savedInstanceState = " + savedInstanceState + " ; action = " + action + "");

        com.obderex.utils.Utilities.cachePreferenceManager(this);
        
        loadTheme();

        FragmentManagerHelper.fixFragments(this);

        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        MessageFormatter.init(this);

        // Nicknames are cleaned and written back, so later reads get the cleaned form.
        final String defaultNick = User.cleanNick(com.obderex.utils.Utilities.getPreferences().getString("preference_pseudo_pseudo", "AndroUser"));
        final String defaultAlternatNick = User.cleanNick(com.obderex.utils.Utilities.getPreferences().getString("preference_pseudo_altern", "AndroUser2"));

        SharedPreferences.Editor ed = com.obderex.utils.Utilities.getPreferences().edit();
        ed.putString("preference_pseudo_pseudo", defaultNick);
        ed.putString("preference_pseudo_altern", defaultAlternatNick);
        ed.apply();

        try {
            // List preferences store text. Each of these three blocks parses the text and stores
            // the number under the same key, keeping the default (13, 6 or 20) when the text is
            // not a number. Once a key holds a number, getString throws on the next launch and the
            // outer catch leaves the stored number as it is.
            String sizeStr = com.obderex.utils.Utilities.getPreferences().getString("pref_fontsize", "13");
            float size = 13.0f;
            try {
                size = Float.parseFloat(sizeStr);
            } catch (NumberFormatException ne) { }
            ed.putFloat("pref_fontsize", size);
            ed.apply();
        } catch (Exception e) {
        }

        try {
            String paddingStr = com.obderex.utils.Utilities.getPreferences().getString("list_padding",
                    "6");
            int padding = 6;
            try {
                padding = Integer.parseInt(paddingStr);
            } catch (NumberFormatException ne) { }
            ed.putInt("list_padding", padding);
            // commit writes synchronously, unlike the apply calls around it.
            ed.commit();
        } catch (Exception e) {
        }
        
        try {
            String history = com.obderex.utils.Utilities.getPreferences().getString("max_history_size",
                    "20");
            int size = 20;
            try {
                size = Integer.parseInt(history);
            } catch (NumberFormatException ne) { }
            ed.putInt("max_history_size", size);
            ed.apply();
        } catch (Exception e) {
        }
        
        mStopRequested = false;

        // On recreation the saved ad flag is reused; only a fresh start checks for premium again.
        if (savedInstanceState != null && savedInstanceState.containsKey("obderex:ads")) {
            mAdsEnabled = savedInstanceState.getBoolean("obderex:ads");
        } else {
            checkForPremium();
        }

        // An address opened from outside is remembered and connected to once the service binds.
        if (Intent.ACTION_VIEW.equals(action)) {
            mExternalUri = intent.getData();
        }

        Log.i(TAG, "[onCreate()] Creating user interface ...");

        setContentView(R.layout.main);
        loadPreferences();
        mPager = (InversedGutterViewPager) findViewById(R.id.awesome_pager);
        mPager.setSaveEnabled(true);
        mPager.setAdapter(new ObdeRex$AndroPagerAdapter(this, getSupportFragmentManager()));
        mPager.setOnPageChangeListener(this);
        // Keeps two pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(2);

        // Runs before each draw until the pager first becomes visible, then removes itself and
        // drops the window background. Returning true lets every draw proceed.
        mPager.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if (mPager.getVisibility() == View.VISIBLE) {
                            mPager.getViewTreeObserver().removeOnPreDrawListener(this);
                            ObdeRex.this.getWindow().setBackgroundDrawable(null);
                        }
                        return true;
                    }
                });

        mTitleStrip = (AdvancedPagerTitleStrip) mPager.findViewById(R.id.titles);
        // Long-pressing a title closes that page; see onLongClick.
        mTitleStrip.setOnLongClickListener(this);

        getSupportActionBar().setHomeButtonEnabled(true);

        EventBus.getDefault().post(new UpdateTitleEvent());
        EventBus.getDefault().post(new UpdateTitleStripEvent(false));
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Binding completes asynchronously. Until onServiceConnected sets mBoundService, getCount
        // returns 0 and the pager stays empty.
        doBindService();

        // The first-launch and what's-new dialogs appear only on a fresh start, not on recreation.
        if (savedInstanceState == null) {
            doFirstLaunch();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the billing helper, which completes the purchase flow started with
        // request code 1.
        if (mIabHelper != null) {
            mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ads are disabled when the premium package is installed and its first signature equals this
     * app's first signature. Otherwise the premium purchase is looked up through in-app billing,
     * which reports back asynchronously.
     */
    private void checkForPremium() {
        PackageManager pm = getPackageManager();

        if (pm == null) {
            mAdsEnabled = true;
        } else {
            boolean diffCert = true;
            try {
                // If either package is missing, NameNotFoundException leaves diffCert true and
                // control falls through to billing.
                PackageInfo pi = pm.getPackageInfo("com.obderex.premium", PackageManager.GET_SIGNATURES);
                PackageInfo obdeRex = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                // Empty signature arrays also leave diffCert true.
                if (pi.signatures.length != 0 && obdeRex.signatures.length != 0) {
                    diffCert = !pi.signatures[0].equals(obdeRex.signatures[0]);
                }
            } catch (PackageManager.NameNotFoundException e) {
            } 
            
            if (!diffCert) {
                Log.i(TAG, "Premium app found: ads disabled");
                mAdsEnabled = false;
            } else {
                mIabHelper = new BillingHelper(this, KeyProvider.getPublicKey());
                mIabHelper.enableDebugLogging(false);
                mIabHelper.startSetup(new SetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(BillingResult result) {
                        // Set on failure too; the upgrade menu item checks this flag together with
                        // a non-null helper.
                        mIabHelperSetup = true;

                        if (!(mIabHelper == null) && result.isSuccess()) {
                            mIabHelper.queryInventoryAsync(false, new InventoryListener() {
                                @Override
                                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                                    if (result.isFailure()) {
                                        mAdsEnabled = true;
                                        Log.e(TAG, "In-app billing failed to setup: ads enabled");
                                    } else {
                                        // A premium item found in inventory turns ads off and
                                        // hides the ad on a home screen that is already shown.
                                        mAdsEnabled = !inventory.hasPurchase("obderex_premium");
                                        if (!mAdsEnabled) {
                                            Log.i(TAG, "Premium in-app-billing found: ads disabled");
                                        } else {
                                            Log.i(TAG, "Premium in-app-billing not found: ads enabled");
                                        }
                                        HomeFragment f = (HomeFragment) getSupportFragmentManager().findFragmentByTag("obderex:home");
                                        if (f != null && !mAdsEnabled) {
                                            f.hideAd();
                                        }
                                    }
                                }
                            });
                        } else {
                            // After a failed setup the helper is dropped, so the upgrade item
                            // falls back to opening the store page.
                            mIabHelper = null;
                            mAdsEnabled = true;
                            Log.e(TAG, "In-app billing failed to setup: ads enabled");
                        }
                    }
                });
            }
        }
    }

    private void removeUpgradeFlag() {
        SharedPreferences.Editor ed = com.obderex.utils.Utilities.getPreferences().edit();
        ed.remove("UPGRADE");
        ed.apply();
    }

    private void setFirstLaunchFlag() {
        SharedPreferences.Editor ed = com.obderex.utils.Utilities.getPreferences().edit();
        ed.putBoolean("FIRST_LAUNCH", false);
        ed.apply();
    }

    private void doUpgrade() {
        // Shows the what's-new dialog once after an upgrade: the UPGRADE flag is removed before
        // the dialog is shown.
        if (com.obderex.utils.Utilities.getPreferences().getBoolean("UPGRADE", false)) {
            removeUpgradeFlag();
            WhatsNewDialog.newInstance(Utilities.isDarkTheme(this, this)).show(getSupportFragmentManager(), "obderex:dialog:whatsnew");
        }
    }

    private void doFirstLaunch() {
        // On the first launch the quick-start dialog is shown and the upgrade flag is cleared, so
        // what's-new does not also appear. Later launches go to doUpgrade.
        if (com.obderex.utils.Utilities.getPreferences().getBoolean("FIRST_LAUNCH", true)) {
            setFirstLaunchFlag();
            removeUpgradeFlag();
            QuickStartDialog.newInstance(Utilities.isDarkTheme(this, this)).show(getSupportFragmentManager(), "obderex:dialog:quickstart");
        } else {
            doUpgrade();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.obderex, menu);

        // With premium active, the upgrade item is taken out of the menu.
        if (!mAdsEnabled) {
            menu.removeItem(R.id.obderex_menu_item_upgrade);
        }

        return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Runs on every menu invalidation, so the windows and disconnect items follow the current
        // state.
        if (!isWindowsMenuItemVisible()) {
            menu.removeItem(R.id.obderex_menu_item_window);
        }

        if (mBoundService != null) {
            SparseArray<Server> servers = mBoundService.getServerList();
            boolean isConnected = false;

            // The disconnect item stays only while at least one server reports being linked.
            for (int i = 0; i < servers.size(); ++i) {
                if (servers.valueAt(i).isLinked()) {
                    isConnected = true;
                    break;
                }
            }

            if (!isConnected) {
                menu.removeItem(R.id.obderex_menu_item_disconnect);
            }
        } else {
            menu.removeItem(R.id.obderex_menu_item_disconnect);
        }

        return true;
    }

	@Override
	public void onDestroy() {
        // Disposes billing, detaches the adapter and then unbinds. The service itself is stopped
        // only when Exit was chosen.
        if (mIabHelper != null) {
            mIabHelper.dispose();
        }

        Log.i(TAG, "ObdeRex::onDestroy() start");
        if (mPager != null) {
            mPager.setAdapter(null);
        }
        doUnbindService();
        
		if (mStopRequested) {
			stopService();
		}
		Log.i(TAG, "ObdeRex::onDestroy() done");

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
	    // Back first closes a sliding user list, meaning one that is not fixed on screen.
	    // Otherwise the task moves to the background instead of finishing, so the activity is not
	    // destroyed and the service keeps its servers.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	final PageFragment fragment = getCurrentView();

	    	if (fragment != null && fragment instanceof ChannelFragment) {
	    		final ChannelFragment cFragment = (ChannelFragment)fragment;
	    		if (!com.obderex.utils.Utilities.hasFixedUserlist(this) && cFragment.isUserListOpened()) {
	    			cFragment.closeUserList();
	    			return true;
	    		}
	    	}

	        moveTaskToBack(true);
	        return true;
	    }

		return super.onKeyDown(keyCode, evt);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {

	    case android.R.id.home:
	        // Home toggles between the first and last page; e.g. with 5 pages it goes from 0 to 4,
	        // and from any other page back to 0.
	        if (mPager != null) {
	        	mPager.setCurrentItem(mPager.getCurrentItem() == 0 ? mPager
	        			.getAdapter().getCount() - 1 : 0);
	        }
	        return true;

	    case R.id.obderex_menu_item_new_connection:
	        showNewConnectionDialog();
	        return true;

	    case R.id.obderex_menu_item_window:
	        showWindowsDialog(null);
	        return true;

	    case R.id.obderex_menu_item_disconnect:

	        if (mBoundService != null) {
	            SparseArray<Server> servers = mBoundService.getServerList();


	            for (int i = 0; i < servers.size(); ++i) {
	                // disconnect(true) is sent to every server in the service, whether linked or
	                // not.
	                servers.valueAt(i).disconnect(true);
	            }
	        }
	        return true;

	    case R.id.obderex_menu_item_upgrade:
            // Uses the in-app purchase flow when billing is ready. Otherwise the premium package's
            // store page is opened, and a missing store app is silently ignored.
            if (mIabHelperSetup && mIabHelper != null) {
                mIabHelper.launchPurchaseFlow(this, "obderex_premium", 1, new PurchaseListener() {
                    @Override
                    public void onIabPurchaseFinished(BillingResult result, Purchase info) {
                        AlertDialog.Builder d = new AlertDialog.Builder(ObdeRex.this);
                        if (result.isFailure()) {
                            d.setTitle(R.string.error).setMessage(R.string.upgrade_failed);
                        } else {
                            d.setTitle(R.string.upgrade_success).setMessage(R.string.upgrade_success_msg);
                            HomeFragment f = (HomeFragment) getSupportFragmentManager().findFragmentByTag("obderex:home");
                            if (f != null) {
                                f.hideAd();
                            }
                        }

                        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        d.create().show();
                    }
                });
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.obderex.premium"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
	        return true;

	    case R.id.obderex_menu_item_settings:
			// API level 11 and above opens the PreferencesHC screen; older levels open the
			// Preferences screen.
			if (com.obderex.utils.Utilities.getSDKVersion() >= 11) {
				startActivity(new Intent(this, PreferencesHC.class));
			} else {
				startActivity(new Intent(this, Preferences.class));
			}
	        return true;

	    case R.id.obderex_menu_item_about:
	        startActivity(new Intent(this, About.class));
	        return true;

	    case R.id.obderex_menu_item_quit:
	        showExitDialog();
	        return true;

	    default:
	        return false;
	    }
	}

	public void hideIME(final View v) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when there is no input method manager or no view.
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
	}

	private void loadPreferences() {
		(new Database(this)).loadConfiguration();
	}

	private void showNewConnectionDialog() {
	    // With no bound service or no network, a failure toast is shown instead of the servers
	    // dialog.
	    if (mBoundService == null || !mBoundService.isNetworkUp()) {
	        EventBus.getDefault().post(new ToastEvent(R.string.connection_failed));
	    } else {
	        ServersDialog.newInstance(this).show(getSupportFragmentManager(), "obderex:dialog:servers");
	    }
	}

	private void showExitDialog() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.are_you_sure_to_exit))
	            .setCancelable(false)
	            .setPositiveButton(getString(R.string.exit),
	                    new DialogInterface.OnClickListener() {
	                        @Override
							public void onClick(final DialogInterface dialog,
	                                final int id) {
	                            setResult(RESULT_OK);
	                            // The stop is marked before finish so that onDestroy stops the
	                            // service.
	                            mStopRequested = true;
	                            finish();
	                        }
	                    })
	            .setNegativeButton(getString(R.string.no),
	                    new DialogInterface.OnClickListener() {
	                        @Override
							public void onClick(final DialogInterface dialog,
	                                final int id) {
	                            dialog.cancel();
	                        }
	                    });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
	    // While bound, the new intent replaces the current one so onResume acts on it. While
	    // unbound it is not stored, and onResume sees the previous intent, if any.
	    if (mBoundService == null) {
	        super.onNewIntent(intent);
	    } else {
	        setIntent(intent);
	        super.onNewIntent(intent);
        }
	}

	@Override
	protected void onPause() {
	    // With the activity unregistered here, the event handlers below run only while it is in
	    // the foreground. Pausing also cancels notifications and resets their counters.
	    com.obderex.utils.Utilities.setApplicationVisibility(false);
	    // Unregister event handlers
	    EventBus.getDefault().unregister(this);
	    NotificationFactory.getInstance().cancelNotifications();
	    NotificationFactory.getInstance().resetCounters();
	    super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    com.obderex.utils.Utilities.setApplicationVisibility(true);
        // Register event handlers
        EventBus.getDefault().register(this);
	    // Events posted while the activity was paused were not delivered to it; registration above
	    // resumes delivery from now on.
	    NotificationFactory.getInstance().resetMainCounter();
        Intent intent = getIntent();

        if (intent != null) {
            String action = intent.getAction();

            if (Intent.ACTION_VIEW.equals(action)) {
                // Connects straight away. If the service is not bound yet, the connection handler
                // only shows an error toast.
                mExternalUri = intent.getData();
                EventBus.getDefault().post(new LaunchServerConnectionEvent(mExternalUri));
                // handled once: a later resume doesn't connect again
                intent.setAction(Intent.ACTION_MAIN);
            } else if ("obderex.onhl".equals(action)) {
                Log.d(TAG, "Processing ACTION_HL intent.");
                // Notification intents carry a server id (default -1) and a sender name. The view
                // switches only when that server exists and already has a channel by that name.
                // Requires a bound service.
                final int serverId = intent.getIntExtra("com.obderex.server_id", -1);
                Server server = mBoundService.getServer(serverId);

                if (server != null) {
                    final ProtectedName from = new ProtectedName(
                            intent.getStringExtra("com.obderex.from"));

                    if (server.channelExists(from)) {
                        Channel channel = server.getChannel(from, true);

                        if (channel != null) {
                            EventBus.getDefault().post(new ChangeViewEvent(channel));
                        }
                    }
                }
            } else if ("obderex.onpv".equals(action)) {
                Log.d(TAG, "Processing ACTION_PV intent.");
                // Same lookup as the branch above, for the obderex.onpv action.
                final int serverId = intent.getIntExtra("com.obderex.server_id", -1);
                Server server = mBoundService.getServer(serverId);

                if (server != null) {
                    final ProtectedName from = new ProtectedName(
                            intent.getStringExtra("com.obderex.from"));

                    if (server.channelExists(from)) {
                        Channel channel = server.getChannel(from, true);

                        if (channel != null) {
                            EventBus.getDefault().post(new ChangeViewEvent(channel));
                        }
                    }
                }
            } else {
            	// Any other intent resets the notification counters and refreshes the main
            	// notification.
            	NotificationFactory.getInstance().resetCounters();
            	NotificationFactory.getInstance().updateMainNotification();
            }
        }
	}

    /**
     * Maps a pager position to its page by counting in layout order: stand-alone pages with
     * preferred position 1, then each cached server followed by its channels in map order, then
     * stand-alone pages with preferred position 2. E.g. with one leading page and a server with
     * channels #a and #b: 0 is the leading page, 1 the server, 2 #a, 3 #b. With create true a
     * missing fragment is built; null means out of range, or not built yet.
     */
    final PageFragment getPageAtPosition(int position, boolean create) {
        int i = -1;

        // Find Stand Alone pages placed before the server tabs
        synchronized(mPageList) {
            for (PageFragment fragment : mPageList) {
                // The counter advances only on leading pages, so i is the index among them.
                if (fragment.getPreferredPosition() == 1 && ++i == position) {
                    return fragment;
                }
            }
        }

        if (getAdapter() != null) {
            final SparseArray<ObdeRex$ServerWrapper> servers = getAdapter().getServerList();

            for (int j = 0; j < servers.size(); ++j) {
                ++i;
                ObdeRex$ServerWrapper wrapper = servers.valueAt(j);

                if (i == position) {
                    // An existing fragment is returned when there is one, so a position keeps the
                    // same fragment between calls.
                    PageFragment fragment = wrapper.server.get().getAssociatedFragment();
                    if (fragment == null && create) {
                        return wrapper.server.get().newFragment();
                    }

                    return fragment;
                }

                // Try all channels
                if (wrapper.channels != null) {
                    for (Channel channel : wrapper.channels.values()) {
                        ++i;
                        if (i == position) {
                            PageFragment fragment = channel.getAssociatedFragment();
                            if (fragment == null && create) {
                                return channel.newFragment();
                            }

                            return fragment;
                        }
                    }
                }
            }

            // Find Stand Alone pages placed after the server tabs
            synchronized(mPageList) {
                // Trailing pages continue the count after the last channel of the last server.
                for (PageFragment fragment : mPageList) {
                    if (fragment.getPreferredPosition() == 2 && ++i == position) {
                        return fragment;
                    }
                }
            }
        }

        // Also reached when no adapter is attached yet.
        return null;
    }

    /**
     * Inverse of getPageAtPosition: counts in the same order and matches with arePagesEqual.
     * Returns -1 when the page is not laid out. The adapter uses it to tell whether a page has
     * moved.
     */
    final int getPositionForPage(PageFragment fragment) {
        int i = -1;

        // Find Stand Alone pages placed before the server tabs
        synchronized(mPageList) {
            for (PageFragment currentFragment : mPageList) {
                if (currentFragment.getPreferredPosition() == 1) {
                    ++i;
                    if (currentFragment.arePagesEqual(fragment)) {
                        return i;
                    }
                }
            }
        }

        final SparseArray<ObdeRex$ServerWrapper> servers = getAdapter().getServerList();

        for (int j = 0; j < servers.size(); ++j) {
            ++i;
            Server server = servers.valueAt(j).server.get();
            PageFragment currentFragment = server.getAssociatedFragment();
            if (currentFragment != null && currentFragment.arePagesEqual(fragment)) {
                return i;
            }

            // Search in all channels
            final TreeMap<ProtectedName, Channel> channelList = servers.valueAt(j).channels;
            if (channelList != null) {
                for (Channel channel : channelList.values()) {
                    ++i;
                    currentFragment = channel.getAssociatedFragment();
                    if (currentFragment != null && currentFragment.arePagesEqual(fragment)) {
                        return i;
                    }
                }
            }
        }

        synchronized(mPageList) {
            for (PageFragment currentFragment : mPageList) {
                if (currentFragment.getPreferredPosition() == 2) {
                    ++i;
                    if (currentFragment.arePagesEqual(fragment)) {
                        return i;
                    }
                }
            }
        }
         
        return -1;
    }

    /**
     * Finds the position of a server or channel controller. It counts every leading stand-alone
     * page, then walks servers and channels in layout order comparing with equals. Returns -1 when
     * the controller has no page.
     */
    private int getPagePositionFromController(Channel controller) {
        int position = -1;

        synchronized(mPageList) {
            for (PageFragment fragment : mPageList) {
                // Counts all leading pages without an early exit, since a stand-alone page has no
                // controller to match.
                position = fragment.getPreferredPosition() == 1 ? position + 1 : position;
            }
        }

        final SparseArray<ObdeRex$ServerWrapper> servers = getAdapter().getServerList();

        for (int i = 0; i < servers.size(); ++i) {
            ++position;
            if(servers.valueAt(i).server.get().equals(controller)) {
                return position;
            }

            TreeMap<ProtectedName, Channel> channelList = servers.valueAt(i).channels;

            if (channelList != null) {
                for (Channel channel : channelList.values()) {
                    ++position;
                    if (channel.equals(controller)) {
                        return position;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Returns the controller behind a position, counted as in getPageAtPosition. Stand-alone pages
     * and positions past the end give null.
     */
    final Channel getControllerAtPosition(int position) {
        int i = -1;

        synchronized(mPageList) {
            for (PageFragment fragment : mPageList) {
                if (fragment.getPreferredPosition() == 1 && ++i == position) {
                    return null;
                }
            }
        }

        if (getAdapter() != null) {
            SparseArray<ObdeRex$ServerWrapper> servers = getAdapter().getServerList();

            for (int j = 0; j < servers.size(); ++j) {
                ++i;
                ObdeRex$ServerWrapper wrapper = servers.valueAt(j);

                if (i == position) {
                    return wrapper.server.get();
                }

                // Try all channels
                if (wrapper.channels != null) {
                    for (Channel channel : wrapper.channels.values()) {
                        ++i;

                        if (i == position) {
                            return channel;
                        }
                    }
                }
            }

            synchronized(mPageList) {
                for (PageFragment fragment : mPageList) {
                    if (fragment.getPreferredPosition() == 2 && ++i == position) {
                        return null;
                    }
                }
            }
        }

        return null;
    }

	@Override
    public void onPageSelected(final int position) {
		Log.d(TAG, "Setting current view to " + position);
		// Tells the service which controller is current, refreshes the action bar title, and
		// focuses the page's text input.
		final Channel controller = getControllerAtPosition(position);
		// A stand-alone page gives a null controller.
		mBoundService.setCurrentController(controller);
        EventBus.getDefault().post(new UpdateTitleEvent());

        if (controller != null && controller.getAssociatedFragment() != null) {
            controller.getAssociatedFragment().setFocusToTextView();
        }
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset,
	        final int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

    @Override
    public boolean onLongClick(final View v) {
        // Expects the long-pressed view's tag to hold its page position as an Integer. With create
        // true, the page is built if needed before it is closed.
        if (v != null && mPager != null) {
            close(getPageAtPosition((Integer)v.getTag(), true));
            return true;
        }
        return false;
    }

    final void removeHomeScreen() {
        // Removes the home fragment in a posted transaction and fades the pager and title strip in
        // from transparent over the short animation time. The home container is hidden only when
        // the pager fade ends.
        final View view = findViewById(R.id.home_container);
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("obderex:home");

        if (fragment != null) {
            // The removal is posted to the container view, so the transaction runs on the UI
            // thread after the current work; onServiceConnected, which runs this method, is one
            // caller.
            view.post(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .remove(fragment)
                            .commit();
                }
            });
        }

        ViewCompat.setAlpha(mPager, 0f);
        mPager.setVisibility(View.VISIBLE);
        ViewCompat.setAlpha(mTitleStrip, 0f);
        mTitleStrip.setVisibility(View.VISIBLE);

        ViewCompat.animate(mPager)
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });

        ViewCompat.animate(mTitleStrip)
                .alpha(1f)
                .setDuration(mShortAnimationDuration);
    }

    final void showHomeScreen() {
        // Hides the pager and title strip and adds a home fragment carrying the ad flag, unless
        // one with the home tag already exists. commitAllowingStateLoss lets this run even after
        // the instance state was saved, where commit would throw.
        mTitleStrip.setVisibility(View.GONE);
        mPager.setVisibility(View.GONE);

        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("obderex:home");

        if (fragment == null) {
            fragment = new HomeFragment();
            Bundle args = new Bundle();
            args.putBoolean("ads_enabled", mAdsEnabled);
            fragment.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.home_container, fragment, "obderex:home")
                    .commitAllowingStateLoss();
        }
    }

    private void close(PageFragment fragment) {
        // Every page is closed, but only stand-alone pages leave mPageList here. Server and
        // channel pages leave the pager through the cache methods below.
        fragment.close();

        if (!(fragment instanceof BaseChannelFragment)) {
            mPageList.remove(fragment);
            EventBus.getDefault().post(new UpdatePagerEvent());
        }
    }

    public Service getService() {
        return mBoundService;
    }

    public void runWithService(Runnable runnable) {
        // Runs immediately when bound, or when the connection callback has already drained the
        // queue; otherwise the work is queued for onServiceConnected.
        if (mBoundService != null) {
            runnable.run();
        } else {
            synchronized (mServiceRunnablesLock) {
                // A null list means the queue was already drained, so the work runs now.
                if (mServiceRunnables == null) {
                    runnable.run();
                } else {
                    mServiceRunnables.add(runnable);
                }
            }
        }
    }

    public ObdeRex$AndroPagerAdapter getAdapter() {
        // Needs mPager, which onCreate sets.
        return (ObdeRex$AndroPagerAdapter)mPager.getAdapter();
    }

    private void cacheServer(int id, Server server, boolean notifyUpdate) {
        // Replaces any wrapper under the same id. The server is held weakly, and an empty channel
        // map is stored as null, which getCount and the lookups treat as no channels. Pass
        // notifyUpdate false when caching many servers, then refresh the pager once afterwards.
        ObdeRex$ServerWrapper wrap = new ObdeRex$ServerWrapper();
        wrap.server = new WeakReference<>(server);

        TreeMap<ProtectedName, Channel> channels = server.getChannels();
        wrap.channels = channels.size() == 0 ? null : channels;

        getAdapter().getServerList().put(id, wrap);

        if (notifyUpdate) {
            getAdapter().notifyDataSetChanged();
        }
    }

    private void removeServerFromCache(int id) {
        // Leaves the pager refresh to the caller.
        getAdapter().getServerList().remove(id);
    }

    private void cacheChannel(int id, ProtectedName name, Channel channel) {
        // Ignored for an id that is not in the cache. A missing map is created with the server's
        // comparator, so channel order, and with it page order, matches the server's own map.
        ObdeRex$ServerWrapper wrap = getAdapter().getServerList().get(id);
        if (wrap != null) {
            if (wrap.channels == null) {
                wrap.channels = new TreeMap<>(wrap.server.get().COMPARATOR);
            }

            wrap.channels.put(name, channel);
            getAdapter().notifyDataSetChanged();
        }
    }

    private void removeChannelFromCache(int id, ProtectedName name) {
        ObdeRex$ServerWrapper wrap = getAdapter().getServerList().get(id);
        if (wrap != null) {
            // Refreshes only when a channel was actually removed.
            if (wrap.channels != null && wrap.channels.remove(name) != null) {
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void removeAllChannelsFromCache(int id) {
        ObdeRex$ServerWrapper wrap = getAdapter().getServerList().get(id);
        if (wrap != null) {
            if (wrap.channels != null) {
                // Leaves an empty map rather than null; both count as zero channels.
                wrap.channels.clear();
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so recreation skips the premium check.
        outState.putBoolean("obderex:ads", mAdsEnabled);
    }

    @Override
    public boolean onValidate(int id, Bundle parameters, CharSequence value, StringBuilder error) {
        // Validates the address typed into the input dialog with id 0; other ids fail. On success
        // it launches a connection and returns true; otherwise an error message is appended for
        // the dialog to show.
        boolean success = false;

        switch (id) {
        case 0:
            String addr = value.toString();

            // A leading http scheme prefix is stripped before matching.
            if (addr.startsWith("http://")) {
                addr = addr.substring(7);
            }

            Matcher matcher = mServerPattern.matcher(addr);

            if (matcher.find()) {
                Server.Data data = new Server.Data();

                if (com.obderex.utils.Utilities.isValidDomainName(matcher.group(1))) {

                    data.setAddress(matcher.group(1));
                    // 6667 is the default port. It is kept when the port group is empty, because
                    // parseInt(null) throws NumberFormatException. E.g. host:+ connects secured on
                    // 6667, and host:7000 connects plain on 7000.
                    data.setPort(6667);

                    // This pattern has three groups, so the branch runs for every match.
                    if (matcher.groupCount() > 1) {
                        final String port = matcher.group(3);

                        if (matcher.group(2) != null) {
                            data.setSecuredConnection(true);
                        }

                        try {
                            data.setPort(Integer.parseInt(port));
                        } catch (NumberFormatException nfe) {
                            // Use default port
                        }
                    }

                    // Five digits allow values up to 99999, so ports above 65535 are rejected
                    // here.
                    if (data.getPort() > 65535) {
                        error.append(getText(R.string.invalid_port_range));
                    } else {
                        data.setName("Unknow");
                        EventBus.getDefault().post(new LaunchServerConnectionEvent(data));
                        success = true;
                    }
                } else {
                    error.append(getText(R.string.invalid_port_range));
                }
            } else {
                error.append(getText(R.string.invalid_port_range));
            }
            break;
        }

        return success;
    }

    @Override
    public void onCancel(int id, Bundle parameters) {
    }

    @Override
    public void onItemSelected(WindowsDialog.Item item) {
        // Negative ids are ignored. Server items switch to the server page; other items look the
        // channel up by name without creating it.
        if (item.mId >= 0) {
            Server server = mBoundService.getServer(item.mId);

            if (item.mIsServer) {
                EventBus.getDefault().post(new ChangeViewEvent(server));
            } else {
                ProtectedName name = new ProtectedName(item.mName);
                Channel channel = server.getChannel(name, false);

                if (channel != null) {
                    EventBus.getDefault().post(new ChangeViewEvent(channel));
                }
            }
        }
    }

    public void onEventMainThread(ToastEvent event) {
        event.showToast(this);
    }

    /**
     * Refreshes the pager. When the current index no longer maps to any page, e.g. after the last
     * tab was removed, the pager jumps to the last remaining page.
     */
    public void onEventMainThread(UpdatePagerEvent event) {
        if (mPager != null) {
            mPager.getAdapter().notifyDataSetChanged();

            if (getPageAtPosition(mPager.getCurrentItem(), true) == null) {
                mPager.setCurrentItem(mPager.getAdapter().getCount() - 1);
            }
        }
    }

    public void onEventMainThread(UpdateTitleStripEvent event) {
        if (mTitleStrip != null) {
            mTitleStrip.updateText(event.reset);
        }
    }

    public void onEventMainThread(InvalidateOptionsMenuEvent event) {
        supportInvalidateOptionsMenu();
    }

    public void onEventMainThread(UpdateTitleEvent event) {
        if (mPager != null) {
            PageFragment page = getCurrentView();
            if (page != null) {
                CharSequence title = null;

                // Channel and server pages show the server name as the title; other pages show
                // their own title. The subtitle gets a Ping: prefix, and nothing changes while a
                // channel page has no controller yet.
                if (page instanceof BaseChannelFragment) {
                    BaseChannelFragment cF = (BaseChannelFragment) page;
                    if (cF.getController() == null) {
                        return;
                    }

                    title = cF.getController().getServer().getName();
                } else {
                    title = page.getTitle();
                }

                CharSequence subtitle = page.getSubtitle();

                ActionBar bar = getSupportActionBar();
                bar.setTitle(title);
                bar.setSubtitle(subtitle == null ? null : "Ping: " + subtitle);
            }
        }
    }

    public void onEventMainThread(ChangeViewEvent event) {
        if (mPager != null) {
            Log.d(TAG, "Changing view to " + event.controller + " using its controller");
            PageFragment view = event.controller.getAssociatedFragment();
            PageFragment currentView = getCurrentView();

            // If the target's page is already shown, onPageSelected runs again to refresh the
            // controller and title. Otherwise the keyboard is hidden, the pager moves to the
            // controller's position, and the target's page, if it exists, gets input focus.
            if (view != null && view.arePagesEqual(currentView)) {
                onPageSelected(mPager.getCurrentItem());
            } else {
                hideIME(currentView.getView());
                mPager.setCurrentItem(getPagePositionFromController(event.controller));
                if (view != null) {
                    ((ChannelFragment) view).setFocusToTextView();
                }
            }
        }
    }

    public void onEventMainThread(LaunchServerConnectionEvent event) {
        // Events with neither data nor a database id are ignored. Without a bound service, only a
        // toast is shown. An id alone is resolved against the saved servers.
        if (event.data == null && event.id < 0) {
            return;
        }

        if (mBoundService == null) {
            Toast.makeText(this,
                    "Sorry, something went wrong. Try to restart ObdeRex please!",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Server.Data data = event.data;

        if (data == null && event.id >= 0) {
            for (Server.Data currentData : Database.sServers) {
                if (currentData.getDatabaseID() == event.id) {
                    data = currentData;
                    break;
                }
            }
        }

        // The home screen is removed before the first server page appears.
        if (getSupportFragmentManager().findFragmentByTag("obderex:home") != null) {
            removeHomeScreen();
        }

        // The server takes its id from the service and is registered with it before the pager
        // refresh and view change are posted. Connecting comes last.
        Server server = new Server(data, mBoundService.getCurrentId(), mBoundService);
        mBoundService.addNewServer(server);

        EventBus.getDefault().post(new UpdatePagerEvent());
        EventBus.getDefault().post(new ChangeViewEvent(server));

        NotificationFactory.getInstance().updateMainNotification();

        server.connect(false);
    }

    public void onEventMainThread(RequestNewNickEvent event) {
        // Opens the nick-change dialog on the server's page, if it has one.
        ChannelFragment fragment = event.server.getAssociatedFragment();
        if (fragment != null) {
            fragment.showChangeNickDialog(true);
        }
    }

    /**
     * These cache handlers run on the main thread; apart from synchronizeActivityWithService, they
     * are the only callers shown that write the adapter's server cache.
     */
    public void onEventMainThread(CacheChannelEvent event) {
        cacheChannel(event.serverId, event.name, event.channel);
    }

    public void onEventMainThread(ClearChannelCacheEvent event) {
        removeAllChannelsFromCache(event.serverId);
    }

    public void onEventMainThread(RemoveChannelFromCacheEvent event) {
        removeChannelFromCache(event.serverId, event.name);
    }

    public void onEventMainThread(CacheServerEvent event) {
        cacheServer(event.serverId, event.server, event.updatePager);
    }

    public void onEventMainThread(RemoveServerFromCacheEvent event) {
        removeServerFromCache(event.serverId);
    }
}
