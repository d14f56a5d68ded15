/*
 * Builds the forum's endpoint URLs from a scheme and host, which the system properties
 * forum.scheme and forum.host can override. Only apiBaseUrl and chatBaseUrl are methods. Every
 * other URL is a static final string fixed at class initialization, so the properties must be set
 * before this class is first used. Endpoints go either through the mobile API, or through
 * plugin.php with an id and module or action.
 */
package torrotor.forum;

/**
 * Forum API URL builder
 */
public class ForumUrls {
    /**
     * Constant false; nothing in this class reads it.
     */
    public static final Boolean showDebugGroup = false;
    /**
     * Declared above the final URLs because static initializers run in text order; below them,
     * those URLs would be built while scheme and host are still null.
     */
    public static String scheme = System.getProperty("forum.scheme", "https");
    public static String host = System.getProperty("forum.host", "forum.example");
    /**
     * Reads scheme and host on every call, unlike the final fields below.
     */
    public static String apiBaseUrl() {
        return scheme + "://" + host + "/api/mobile/?mobile=no&version=4";
    }

    public static String chatBaseUrl() {
        return scheme + "://" + host + "/plugin.php?id=chatforum:api";
    }

    public static final String apnServerUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=apnserver";
    /**
     * apiBaseUrl already ends in a query string, so module parameters are appended with &.
     */
    public static final String loginUrl = apiBaseUrl() + "&module=login&loginsubmit=1";
	public static final String logoutUrl = apiBaseUrl() + "&module=login&action=logout";
	public static final String avatarUrl = scheme + "://" + host + "/uc_server/avatar.php?type=virtual&size=middle";
	public static final String smileyUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=smiley";
	public static final String forumIndexUrl = apiBaseUrl() + "&module=forumindex";
	public static final String forumDisplayUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=forumdisplay";
    /**
     * Ends in fid= so a caller appends the forum id; newThreadFormUrl below works the same way.
     */
    public static final String sendReplyUrl = scheme + "://" + host + "/api/mobile/?mobile=no&version=1&module=sendreply&fid=";
	public static final String viewThreadUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=viewthread";
    public static final String hotThreadUrl = scheme + "://" + host + "/api/mobile/?mobile=no&version=1&module=hotthread";
    public static final String newThreadsUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=newthreads";
    public static final String myPmUrl = apiBaseUrl() + "&module=mypm";
    public static final String noticeReadUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=notice&type=read";
    public static final String noticeUnreadUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=notice&type=unread";
    public static final String reportUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=report";
    public static final String medalUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=medal";
    public static final String webtechConnectUrl = scheme + "://" + host + "/plugin.php?id=webtech_connect:api";
    public static final String newThreadFormUrl = scheme + "://" + host + "/api/mobile/?version=4&module=newthread&mobile=no&fid=";
    public static final String sendPmUrl = scheme + "://" + host + "/api/mobile/?version=4&mobile=no&module=sendpm";
    public static final String payUrl = scheme + "://" + host + "/forum.php?mod=misc&action=pay";

    /**
     * Chat endpoints share chatBaseUrl and differ only in the action parameter.
     */
    public static final String chatListUrl = chatBaseUrl() + "&action=list";
    public static final String chatPostUrl = chatBaseUrl() + "&action=post";
    public static final String chatPreuploadUrl = scheme + "://" + host + "/plugin.php?id=chatforum:api&action=preupload";
    public static final String googleTokenUrl = scheme + "://" + host + "/plugin.php?id=webtech_connect:connect&type=google&do=googletoken";
    public static final String securityValidateUrl = scheme + "://" + host + "/plugin.php?id=torrotor_api:api&module=security&do=validate";
}
