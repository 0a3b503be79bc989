// Stand-in for the anti-malware library's constants, whose host and string tables are not here.
package app.config.remote;

public class Constants {
    public static final String PACKAGE_NAME_EXTRA = "package_name";
    public static final String INFO_LAYOUT = "activity_notification_service_info";
    public static final String INFO_TEXT_ID = "info_text";
}
