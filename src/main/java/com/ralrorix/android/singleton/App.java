/*
 * Application subclass that sets up app-wide services when the process starts and hands out shared
 * objects afterwards. onCreate runs in a fixed order: it refills the static ad-unit list, enables
 * Firebase database persistence, stores the singleton and installs the crash handler outside
 * debug. It then starts Instabug, Firebase, analytics, theming and AdMob, and finally registers a
 * connectivity callback, notification channels, a foreground counter and the default HTTPS socket
 * factory. Other code reaches it through getInstance and gets lazily built Fetch clients from it;
 * the music and Rx clients share one namespace, while images use another.
 */
package com.ralrorix.android.singleton;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;
import com.instabug.library.visualusersteps.State;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.CrashReportActivity;
import com.ralrorix.android.receiver.ConnectionReceiver;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ThemeHelper;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;
import com.tonyodev.fetch2rx.RxFetch;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class App extends MultiDexApplication {
	/**
	 * Refilled in onCreate with four ad unit entries; because it is static and public, anything
	 * reading it before onCreate sees it empty.
	 */
	public static ArrayList<String> mAdMobList = new ArrayList<>();

	/**
	 * Assigned in onCreate, so getInstance returns null to code that runs before the Application
	 * is created.
	 */
	private static App sInstance;

	/**
	 * Assigned in onCreate; getGoogleTracker dereferences it, so calling that first throws a
	 * NullPointerException.
	 */
	private static GoogleAnalytics sAnalytics;
	private static Tracker sTracker;

	//Fetch download manager namespaces
	private static final String RALRORIX_MUSIC_FETCH = "RalrorixMusicFetch";
	/**
	 * Each namespace gets its own Fetch client and download records, which keeps image downloads
	 * apart from music downloads.
	 */
	private static final String RALRORIX_IMAGE_FETCH = "RalrorixImageFetch";

	/**
	 * Read in onCreate and whenever a Fetch client is built: false installs TopExceptionHandler
	 * and picks the release Instabug token, while true enables Fetch logging.
	 */
	public static boolean isDebug;
	public static boolean deviceDeactivatedMode;
	public static boolean isDownloadInProgress;

	private Fetch fetch;
	private RxFetch rxFetch;
	private Fetch imageFetch;

	public static FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Synchronized so concurrent first calls build only one tracker; it is taken from the
	 * global_tracker configuration and reused afterwards.
	 */
	public static synchronized Tracker getGoogleTracker() {
		if (sTracker == null)
			sTracker = sAnalytics.newTracker(R.xml.global_tracker);
		return sTracker;
	}

	public static App getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Cleared first so the static list holds exactly these four entries instead of
		// accumulating duplicates.
		mAdMobList.clear();
        mAdMobList.add("=-276039473687583/9427682179");
        mAdMobList.add("=-27603947366687583/3731546088");
        mAdMobList.add("=-2760394736687583/8712410026");
        mAdMobList.add("=-2760394736687583/9830050579");

		// Lets AppCompat inflate vector drawables referenced from resources on platform versions
		// without native vector support.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		// Firebase accepts setPersistenceEnabled only before any other use of this database
		// instance, which is why it runs this early.
		FirebaseDatabase.getInstance().setPersistenceEnabled(true);

		sInstance = this; //Set Instance

		// Outside debug the platform's default uncaught-exception handler is replaced; debug
		// crashes keep the normal system behaviour.
		if (!isDebug) {
			Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
		}

		instaBugIntegration();

		// Try to register for Analytics
		FirebaseApp.initializeApp(this); //Init Firebase SDK

		sAnalytics = GoogleAnalytics.getInstance(this); //Init Google GA SDK

		if (mFirebaseAnalytics == null)
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		ThemeHelper.applyTheme(PreferenceManager.getThemePreference());

		//Initialize AdMob Before Using it..
		MobileAds.initialize(this, getString(R.string.google_admob_app_id));

		setupNetworkStateListener();

		createNotificationChannels();

		// The callback counts started activities to detect when the app as a whole enters or
		// leaves the foreground.
		registerActivityLifecycleCallbacks(new AppLifecycleCallback());

		// Runs last, so any HttpsURLConnection created during the steps above keeps the previous
		// default socket factory.
		handleSSLHandshake();

	}

	/**
	 * Both branches apply identical settings and differ only in the token picked by isDebug;
	 * InstabugInvocationEvent.NONE leaves no built-in trigger that opens the SDK's UI.
	 */
	private void instaBugIntegration() {
		// Initializes Instabug SDK
		if (isDebug) {
			new Instabug.Builder(this, "YOUR_INSTABUG_DEBUG_TOKEN")
					.setTrackingUserStepsState(Feature.State.ENABLED)
					.setViewHierarchyState(Feature.State.DISABLED)
					.setReproStepsState(State.DISABLED)
					.setInvocationEvents(InstabugInvocationEvent.NONE)
					.build();
		} else {
			new Instabug.Builder(this, "YOUR_INSTABUG_RELEASE_TOKEN")
					.setTrackingUserStepsState(Feature.State.ENABLED)
					.setViewHierarchyState(Feature.State.DISABLED)
					.setReproStepsState(State.DISABLED)
					.setInvocationEvents(InstabugInvocationEvent.NONE)
					.build();
		}
		Instabug.setWelcomeMessageState(WelcomeMessage.State.DISABLED);
	}

    /**
     * Handles the network state listening based on android version
     * For android version above or equal to 8, network state is listened using the
     * network callback of the ConnectivityManager
     */
    private void setupNetworkStateListener() {
        // Below Android 8.0 nothing is registered.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
            if ( connManager != null ) {
                // Created once and sent by all three callbacks; it has no extras, so it signals
                // only that connectivity changed, not in which direction.
                final Intent intent = new Intent( "com.ralrorix.android.CONNECTIVITY_CHANGE" );
                // A network carrying any one of the added transport types matches this request.
                connManager.registerNetworkCallback( new NetworkRequest.Builder()
                        .addTransportType( NetworkCapabilities.TRANSPORT_WIFI )
                        .addTransportType( NetworkCapabilities.TRANSPORT_WIFI_AWARE )
                        .addTransportType( NetworkCapabilities.TRANSPORT_CELLULAR )
                        .addTransportType( NetworkCapabilities.TRANSPORT_ETHERNET )
                        .build(), new ConnectivityManager.NetworkCallback() {
                    // Fires once per matching network, so a switch from Wi-Fi to cellular can send
                    // two broadcasts in a row.
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable( network );
                        App.this.sendBroadcast( intent );
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost( network );
                        App.this.sendBroadcast( intent );
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        App.this.sendBroadcast( intent );
                    }
                } );
            }
        }
    }

	/**
	 * Handles the notification channel creation based on notification categories and system version
	 * Android 8.0 and above requires the channel creation to handle different notification categories.
	 * Therefore channels are created via system manager API
	 */
	private void createNotificationChannels() {
		// Re-creating a channel with an existing ID does not reset settings the user changed, so
		// this can run on every start.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

			// The first argument is the channel ID that notifications must name; a changed ID
			// creates a new channel and leaves the old one registered.
			NotificationChannel generalUpdateChannel = new NotificationChannel( "channel.local.general.updates", "General Updates", NotificationManager.IMPORTANCE_HIGH );
			NotificationChannel downloadChannel = new NotificationChannel( "channel.local.download.progress", "Download Progress", NotificationManager.IMPORTANCE_HIGH );
			NotificationChannel playbackChannel = new NotificationChannel( "channel.local.playback", "Playback Controls", NotificationManager.IMPORTANCE_DEFAULT );
			playbackChannel.setShowBadge( false );

			NotificationChannel recommendChannel = new NotificationChannel( "channel.remote.music.recommendation", "Music Recommendation Alert", NotificationManager.IMPORTANCE_DEFAULT );
			NotificationChannel latestMusicChannel = new NotificationChannel( "channel.remote.latest.music", "Latest Music Alert", NotificationManager.IMPORTANCE_DEFAULT );
			NotificationChannel latestEpisodeChannel = new NotificationChannel( "channel.remote.latest.episode", "Latest Episode Alert", NotificationManager.IMPORTANCE_DEFAULT );

			NotificationChannel friendsUpdateChannel = new NotificationChannel( "channel.remote.friends.activity", "Friends Activity", NotificationManager.IMPORTANCE_DEFAULT );
			NotificationChannel followerChannel = new NotificationChannel( "channel.remote.follows.me", "Someone Follows Me", NotificationManager.IMPORTANCE_DEFAULT );
			NotificationChannel favoritesChannel = new NotificationChannel( "channel.remote.favorites.mypl", "Someone Favorites My Playlist", NotificationManager.IMPORTANCE_DEFAULT );
			NotificationChannel newArtistsChannel = new NotificationChannel( "channel.remote.artist", "Artist Updates", NotificationManager.IMPORTANCE_DEFAULT );
			NotificationChannel promotionsChannel = new NotificationChannel( "channel.remote.product", "Product Updates", NotificationManager.IMPORTANCE_DEFAULT );

			if ( notificationManager != null ) {
				notificationManager.createNotificationChannel( generalUpdateChannel );
				notificationManager.createNotificationChannel( downloadChannel );
				notificationManager.createNotificationChannel( playbackChannel );
				notificationManager.createNotificationChannel( recommendChannel );
				notificationManager.createNotificationChannel( latestMusicChannel );
				notificationManager.createNotificationChannel( latestEpisodeChannel );
				notificationManager.createNotificationChannel( friendsUpdateChannel );
				notificationManager.createNotificationChannel( followerChannel );
				notificationManager.createNotificationChannel( favoritesChannel );
				notificationManager.createNotificationChannel( newArtistsChannel );
				notificationManager.createNotificationChannel( promotionsChannel );
			}
		}
	}


	/**
	 * Returns the cached music client and rebuilds it when it was never built or has been closed;
	 * getRalrorixImageFetchInstance follows the same rule.
	 */
	public Fetch getRalrorixMusicFetchInstance() {
		if (fetch == null || fetch.isClosed()) {
			fetch = getNewFetchInstance(RALRORIX_MUSIC_FETCH);
		}
		return fetch;
	}

	/**
	 * One download runs at a time, and SlicedDownloader splits it into parallel parts; downloads
	 * stopped for lack of a network restart once one returns.
	 */
	private Fetch getNewFetchInstance(String name) {
		FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(App.this)
				.setHttpDownloader(new SlicedDownloader())
				.setDownloadConcurrentLimit(1)
				.enableLogging(isDebug)
				.enableRetryOnNetworkGain(true)
				.setNamespace(name)
				.build();
		return Fetch.Impl.getInstance(fetchConfiguration);
	}


	public RxFetch getRxMusicFetchInstance() {
		if (rxFetch == null || rxFetch.isClosed()) {
			// Uses the same namespace as getRalrorixMusicFetchInstance, so both instances see the
			// same music downloads.
			rxFetch = getNewRxFetchInstance(RALRORIX_MUSIC_FETCH);
		}
		return rxFetch;
	}

	/**
	 * Same settings as getNewFetchInstance, so both music clients on the shared namespace behave
	 * alike; keep the two builders in step.
	 */
	private RxFetch getNewRxFetchInstance(String name) {
		FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(App.this)
				.setHttpDownloader(new SlicedDownloader())
				.setDownloadConcurrentLimit(1)
				.enableLogging(isDebug)
				.enableRetryOnNetworkGain(true)
				.setNamespace(name)
				.build();
		return RxFetch.Impl.getRxInstance(fetchConfiguration);
	}

	public Fetch getRalrorixImageFetchInstance() {
		if (imageFetch == null || imageFetch.isClosed()) {
			imageFetch = getNewFetchInstance(RALRORIX_IMAGE_FETCH);
		}
		return imageFetch;
	}

	public static class SlicedDownloader extends OkHttpDownloader {


		// One slice per started megabyte of the file
		@Override
		public Integer getFileSlicingCount(ServerRequest request, long fileSize) {
			// Multiplying by 1.0 forces floating-point division so partial megabytes round up:
			// 2,621,440 bytes gives 3 slices, 1,048,576 gives 1, and 0 gives 0.
			return     (int) Math.ceil((1.0 * fileSize) / 1048576.0);
		}

		/**
		 * Returns PARALLEL whatever set of types is offered.
		 */
		@Override
		public FileDownloaderType getRequestFileDownloaderType(
				ServerRequest request,
				Set<? extends FileDownloaderType> fileDownloaderTypes) {
			return FileDownloaderType.PARALLEL;
		}

	}

	/**
	 * Stores the listener in a static field of ConnectionReceiver, so one listener exists per
	 * process and each call replaces the previous one.
	 */
	public void setConnectivityListener(ConnectionReceiver.ConnectivityReceiverListener listener) {
		ConnectionReceiver.connectivityReceiverListener = listener;
	}

	/**
	 * Counts activities between onStart and onStop; a change from 0 to 1 marks foreground and a
	 * change from 1 to 0 marks background, and each drives the Helper session calls.
	 */
	class AppLifecycleCallback implements ActivityLifecycleCallbacks {
		private int numStarted = 0;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		}

		@Override
		public void onActivityStarted(Activity activity) {
			if (numStarted == 0) {
				// app went to foreground
				Logger.e("AppLifecycleCallback onActivityStarted", "foreground");
				// Starts a session only after the first run and only when no session ID is stored,
				// so a live session is not restarted.
				if (!PreferenceManager.isFirstRun()) {
					if (TextUtils.isEmpty(PreferenceManager.getAppSessionID()))
						Helper.startAppSessionCall();
				}
			}
			numStarted++;
		}

		@Override
		public void onActivityResumed(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {
			numStarted--;
			if (numStarted == 0) {
				// app went to background
				Logger.e("AppLifecycleCallback onActivityStopped", "background");
				try {
					// Ends the app session only when one exists and no player session ID is
					// stored, so a stored player session ID keeps it open in the background.
					if (!TextUtils.isEmpty(PreferenceManager.getAppSessionID())) {
						if (TextUtils.isEmpty(PreferenceManager.getPlayerSessionID()))
							Helper.endAppSessionCall();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}


    /**
     * Starts CrashReportActivity in a new task, which a non-activity context requires, then ends
     * this process whether or not the start succeeded.
     */
    public void openCrashReportActivity() {

	    try {
            Intent intent = new Intent(App.getInstance(), CrashReportActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

		Process.killProcess(Process.myPid());
		System.exit(1);
	}

	/**
	 * Starts two watchdogs: one with a 10000 ms timeout and no listener, and one with the library
	 * default. The second one's listener logs and writes the ANRError, then ends the process via
	 * openCrashReportActivity.
	 */
	private void ANRListener() {
		new ANRWatchDog(10000).start();

		new ANRWatchDog().setANRListener(new ANRWatchDog.ANRListener() {
			@Override
			public void onAppNotResponding(ANRError error) {
				Logger.e("ANRListener onAppNotResponding", error.getMessage());
				Logger.writeExceptionFile(error);
				openCrashReportActivity();
			}
		}).start();
	}


	/**
	 * Its constructor installs the new instance as the default handler, so creating one has a
	 * process-wide effect.
	 */
	public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

		TopExceptionHandler() {
			Thread.setDefaultUncaughtExceptionHandler(this);
		}

		/**
		 * Logs the message and writes the full throwable before openCrashReportActivity ends the
		 * process; the previously installed handler is not called.
		 */
		public void uncaughtException(Thread thread, Throwable exception) {
			Logger.e("TopExceptionHandler Message", exception.getMessage());
			Logger.writeExceptionFile(exception);

			openCrashReportActivity();

		}
	}

	/**
	 * Builds an SSLContext whose trust managers come from the default algorithm with a null
	 * KeyStore, which means the system certificate store, and installs its socket factory as the
	 * HttpsURLConnection default; any exception leaves the previous default in place.
	 */
	public void handleSSLHandshake() {
		try {
			// Use the platform's default trust store for HTTPS connections
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ignored) {
		}
	}
}
