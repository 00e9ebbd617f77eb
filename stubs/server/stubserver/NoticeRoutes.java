/*
 * 物业服务器替身: 通知公告和意见反馈 (stand-in of the estate's server: notices and feedback).
 */
package stubserver;

import static stubserver.StubServer.*;

import java.util.List;

import org.json.JSONObject;

class NoticeRoutes {

    static void register() {
        // 业主所在小区的通知, 新的在前
        route("/HoldAction/GetNews", "GetNews", r -> {
            List<JSONObject> list = page(sorted(where("news", "ComId", r.holder().getString("ComId")), "AddDate", true), r);
            return list.isEmpty() ? fail("暂无通知") : rows(list, "Title", "Text", "AddDate");
        });
        // 业主的反馈, 新的在前; 未回复的 Reply 和 ReplyUser 为 null
        route("/HoldAction/Getback", "Getback", r -> {
            List<JSONObject> list = page(sorted(where("feedback", "HoldKey", r.holder().getString("key")), "AddTime", true), r);
            return list.isEmpty() ? fail("暂无反馈") : rows(list, "Id", "Title", "Text", "Reply", "AddTime", "ReplyUser");
        });
        route("/HoldAction/backedit", "backedit", r -> {
            String key = r.holder().getString("key");
            check(!r.get("Title").isEmpty(), "标题不能为空");
            insert("feedback").put("HoldKey", key).put("Title", r.get("Title")).put("Text", r.get("Text"))
                    .put("AddTime", now());
            return ok("提交成功");
        });
    }
}
