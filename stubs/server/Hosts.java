/*
 * Stand-in for the app's backend: the host names the app calls (constant/ApiHelper, VariableHelper,
 * SplashActivity, the appinit answer), which the tests' hosts file points at this server.
 */
package server;

public final class Hosts {

    /** ApiHelper.API_ONE_HOST, and appinit's api_path_1. */
    public static final String API_ONE = "api1.music.example";
    /** ApiHelper.RALRORIX_SERVICE_HOST (paths under "svc/"). */
    public static final String SERVICE = "ww2.music.example";
    /** ApiHelper.RALRORIX_HOST. */
    public static final String WWW = "www.music.example";
    /** ApiHelper.API_COMMENT_HOST once it names a host: comments ("content") and profile pictures. */
    public static final String COMMENTS = "comments.music.example";
    /** The restore-purchase callback SettingActivity calls. */
    public static final String PAYMENTS = "api.melodia.example";
    /** The dedication card service PostDedicationActivity names. */
    public static final String CARDS = "www.cardservice.example";

    /** Image hosts: ApiHelper's category icons and the images in every answer, and ForYouFragment's. */
    public static final String[] IMAGES = {"cdn.music.example", "cdn.example"};
    /** Progressive stream prefix hosts: appinit's stream_path and VariableHelper's default. */
    public static final String[] STREAM = {"stream.media.example", "media.example"};
    /** HLS prefix hosts: appinit's hls_path and VariableHelper's default. */
    public static final String[] HLS = {"hls.media.example", "hls.example"};
    /** Download prefix hosts: appinit's download_path and VariableHelper's default. */
    public static final String[] DOWNLOAD = {"download.media.example", "download.example"};
    /** Dynamic link domains: appinit's firebase and VariableHelper's default. */
    public static final String[] LINKS = {"links.app.example", "links.example"};

    /** The URL prefixes appinit hands out. */
    public static final String API_ONE_URL = "https://" + API_ONE + "/";
    public static final String STREAM_URL = "https://" + STREAM[0] + "/mp4/";
    public static final String HLS_URL = "https://" + HLS[0] + "/";
    public static final String DOWNLOAD_URL = "https://" + DOWNLOAD[0] + "/";
    public static final String LINKS_URL = "https://" + LINKS[0];
    public static final String IMAGE_URL = "https://" + IMAGES[0] + "/images/";
    public static final String TALK_URL = "https://" + STREAM[0] + "/talk/";

    private Hosts() {
    }
}
