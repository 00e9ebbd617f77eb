/*
 * 物业服务器替身: 故障报修 (stand-in of the estate's server: repairs). A repair's state is IsAudit
 * (待审核/审核通过/审核失败), Header (the repairer, null until one is sent) and IsOK (0 sent, 1 in hand,
 * 2 done); its ratings are kept in Rates, its pictures' paths in Img.
 */
package stubserver;

import static stubserver.StubServer.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RepairRoutes {

    static void register() {
        // 业主的报修, 新的在前
        route("/HoldAction/GetRepair", "GetRepair", r -> {
            List<JSONObject> list = page(sorted(where("repairs", "HoldKey", r.holder().getString("key")), "AddTime", true), r);
            if (list.isEmpty()) {
                return fail("暂无报修记录");
            }
            JSONArray rows = new JSONArray();
            for (JSONObject rec : list) {
                rows.put(pick(rec, "Id", "Title", "Detail", "Header", "IsAudit", "IsOK", "AddTime", "AuditTime",
                        "SetTime", "GoingTime", "OverTime").put("IsComment", list(rec, "Rates").length()));
            }
            return ok("获取成功").put("rows", rows);
        });
        // 删除: 只能删待审核或审核失败的
        route("/HoldAction/Delrepair", "Delrepair", r -> {
            JSONObject rec = need(byId("repairs", r.get("key")), "报修记录不存在");
            check(changeable(rec), "该报修已受理，无法删除");
            delete("repairs", rec);
            return ok("删除成功");
        });
        route("/HoldAction/GetRepairImg", null, r -> ok("获取成功").put("rows", paths(byId("repairs", r.get("key")))));
        // 维修人员: 顶层的 name 和 mobi; 没有维修人员时只有 status 和 msg
        route("/HoldAction/GetHeader", "GetHeader", r -> {
            JSONObject man = byId("repairers", r.get("key"));
            return man == null ? fail("暂无维修人员") : ok("获取成功").put("name", man.get("name")).put("mobi", man.get("mobi"));
        });
        // 评价
        route("/HoldAction/GetPinjia", "GetPinjia", r -> {
            JSONObject rec = byId("repairs", r.get("key"));
            JSONArray rates = rec == null ? new JSONArray() : list(rec, "Rates");
            return rates.length() == 0 ? fail("暂无评价") : ok("获取成功").put("rows", new JSONArray(rates.toString()));
        });
        route("/HoldAction/comadd", "comadd", r -> {
            JSONObject rec = need(byId("repairs", r.get("key")), "报修记录不存在");
            check("审核通过".equals(rec.optString("IsAudit")) && rec.optInt("IsOK") == 2, "报修未完成，无法评价");
            check(list(rec, "Rates").length() == 0, "您已评价过此次报修");
            check(r.get("star").matches("[1-4]"), "请选择评价星级");
            check(!r.get("Text").isEmpty(), "评价内容不能为空");
            list(rec, "Rates").put(new JSONObject().put("Text", r.get("Text")).put("Star", Integer.parseInt(r.get("star"))));
            return ok("评价成功");
        });
        // 报修 (Id 空) 或更改待审核/审核失败的报修; Img 非空时替换图片
        route("/HoldAction/SetRepair", "SetRepair", r -> {
            String key = r.holder().getString("key");
            check(!r.get("Title").isEmpty(), "标题不能为空");
            check(!r.get("Detail").isEmpty(), "报修内容不能为空");
            JSONArray img = pictures(r.get("Img"));
            JSONObject rec;
            if (r.get("Id").isEmpty()) {
                rec = insert("repairs").put("HoldKey", key).put("IsOK", 0).put("AddTime", now());
            } else {
                rec = owned("repairs", r.get("Id"), key, "报修记录不存在");
                check(changeable(rec), "该报修已受理，无法更改");
            }
            if (img.length() > 0 || !rec.has("Img")) {
                rec.put("Img", img);
            }
            rec.put("Title", r.get("Title")).put("Detail", r.get("Detail")).put("IsAudit", "待审核")
                    .put("AuditTime", JSONObject.NULL);
            return ok(r.get("Id").isEmpty() ? "提交成功" : "修改成功");
        });
    }

    private static boolean changeable(JSONObject rec) {
        return "待审核".equals(rec.optString("IsAudit")) || "审核失败".equals(rec.optString("IsAudit"));
    }
}
