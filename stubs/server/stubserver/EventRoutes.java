/*
 * 物业服务器替身: 小区活动 (stand-in of the estate's server: community events). An event keeps the keys
 * of the residents who joined in Joined; count is their number.
 */
package stubserver;

import static stubserver.StubServer.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class EventRoutes {

    static void register() {
        // 业主所在小区的活动, 新的在前
        route("/HoldAction/GetAct", "GetAct", r -> {
            List<JSONObject> list = page(sorted(where("events", "ComId", r.holder().getString("ComId")), "AddTime", true), r);
            if (list.isEmpty()) {
                return fail("暂无活动");
            }
            JSONArray rows = new JSONArray();
            for (JSONObject e : list) {
                rows.put(pick(e, "Title", "Text", "MaxCount", "AddTime", "Id").put("count", list(e, "Joined").length()));
            }
            return ok("获取成功").put("rows", rows);
        });
        // key 为活动Id
        route("/HoldAction/GetActimg", "GetActimg", r -> {
            JSONObject e = need(byId("events", r.get("key")), "活动不存在");
            return ok("获取成功").put("rows", paths(e));
        });
        // 报名: 满员或已报名时拒绝
        route("/HoldAction/Join", "Join", r -> {
            String key = r.holder().getString("key");
            JSONObject e = need(byId("events", r.get("Id")), "活动不存在");
            JSONArray joined = list(e, "Joined");
            check(!joined.toString().contains("\"" + key + "\""), "您已报名该活动");
            check(joined.length() < e.getInt("MaxCount"), "报名人数已满");
            joined.put(key);
            return ok("报名成功");
        });
    }
}
