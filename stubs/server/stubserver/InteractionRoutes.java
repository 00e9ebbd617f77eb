/*
 * 物业服务器替身: 社区互动 (stand-in of the estate's server: interaction). "mine" lists the resident's
 * own posts, "about" the others' posts on the resident's building (FloorId) and unit (UnitId).
 */
package stubserver;

import static stubserver.StubServer.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class InteractionRoutes {

    static void register() {
        route("/HoldAction/GetMine", "GetMine", r -> {
            JSONObject h = r.holder();
            boolean about = "about".equals(r.get("type"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject rec : all("interactions")) {
                boolean own = rec.optString("HoldKey").equals(h.getString("key"));
                if (about ? !own && rec.optString("FloorId").equals(h.optString("FloorId"))
                        && rec.optString("UnitId").equals(h.optString("UnitId")) : own) {
                    list.add(rec);
                }
            }
            list = page(sorted(list, "AddTime", true), r);
            return list.isEmpty() ? fail("暂无数据")
                    : rows(list, "Id", "Title", "Text", "IsAudit", "Cause", "AddTime", "UnitId", "FloorId");
        });
        // key 为互动Id
        route("/HoldAction/delInteract", "delInteract", r -> {
            delete("interactions", need(byId("interactions", r.get("key")), "该互动不存在"));
            return ok("删除成功");
        });
        // count: 有图片为1
        route("/HoldAction/GetInterImg", "GetInterImg", r -> {
            JSONArray rows = paths(byId("interactions", r.get("key")));
            return ok("获取成功").put("count", rows.length() > 0 ? 1 : 0).put("rows", rows);
        });
        // 发布: 放在发布人的楼号和单元, 待审核
        route("/HoldAction/AddInteract", "AddInteract", r -> {
            JSONObject h = r.holder();
            check(!r.get("Title").isEmpty(), "标题不能为空");
            check(!r.get("Detail").isEmpty(), "内容不能为空");
            JSONArray img = pictures(r.get("Img"));
            insert("interactions").put("HoldKey", h.getString("key")).put("Title", r.get("Title"))
                    .put("Text", r.get("Detail")).put("IsAudit", "待审核").put("AddTime", now())
                    .put("FloorId", h.optString("FloorId")).put("UnitId", h.optString("UnitId"))
                    .put("Img", img);
            return ok("发布成功");
        });
    }
}
