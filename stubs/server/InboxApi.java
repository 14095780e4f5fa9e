/*
 * Stand-in for the app's backend: push reports. The inbox list itself
 * (getPushNotificationALL) is StartApi's, the push tokens (addOneSignalId) too.
 *   saveNotificationReportAPI   api1/saveReported   a push message was received or opened on a device
 * Helper.saveNotificationReport sends id, msgid, status (received|open), userid (the rguid, "" when
 * signed out), deviceid and dtype; the app only logs the answer.
 */
package server;

import java.util.ArrayList;
import java.util.List;

public final class InboxApi {

    /** One report of a push message. */
    public static final class Report {
        public final String id;
        public final String msgId;
        public final String status;
        public final String rguid;
        public final String deviceId;
        public final long time = System.currentTimeMillis();

        Report(String id, String msgId, String status, String rguid, String deviceId) {
            this.id = id;
            this.msgId = msgId;
            this.status = status;
            this.rguid = rguid;
            this.deviceId = deviceId;
        }
    }

    /** Every report of this server run, oldest first. */
    public static final List<Report> REPORTS = new ArrayList<>();

    private InboxApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "saveReported", InboxApi::report);
    }

    /**
     * Keeps the report; a status other than received/open, a report naming no message, or a
     * userid that is no user is refused.
     */
    private static Reply report(Req req) {
        String status = req.param("status");
        if (!status.equals("received") && !status.equals("open")) return Reply.fail("Unknown status " + status);
        if (req.param("id").isEmpty() && req.param("msgid").isEmpty()) return Reply.fail("The report names no message");
        String rguid = req.param("userid");
        if (!rguid.isEmpty() && Users.byGuid(rguid) == null) return Reply.fail("No user with this userid");
        REPORTS.add(new Report(req.param("id"), req.param("msgid"), status, rguid, req.param("deviceid")));
        return Reply.ok("Report saved: " + status);
    }
}
