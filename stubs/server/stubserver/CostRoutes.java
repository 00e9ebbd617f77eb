/*
 * 物业服务器替身: 费用查询和水电报送 (stand-in of the estate's server: costs, water and power readings).
 * A reading holds the 8 water meters and the 4 power meters, each joined by "+"; its totals come from
 * the rates and the monthly garbage fee in the seed's settings. New readings are taken only inside the
 * open period (queryBegin to queryEnd, set around the day of loading).
 */
package stubserver;

import static stubserver.StubServer.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CostRoutes {

    static void register() {
        route("/HoldAction/GetFintype", "GetFintype", r -> {
            r.holder();
            return rows(all("feetypes"), "Type");
        });
        // 费用: type, keyword 为空时不限
        route("/HoldAction/GetFin", "GetFin", r -> {
            String type = r.get("type"), word = r.get("keyword");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject fee : where("fees", "HoldKey", r.holder().getString("key"))) {
                if ((type.isEmpty() || type.equals(fee.optString("Type"))) && (word.isEmpty()
                        || fee.optString("Title").contains(word) || fee.optString("Text").contains(word))) {
                    list.add(fee);
                }
            }
            return rows(page(sorted(list, "AddTime", true), r), "Id", "Title", "BeginTime", "EndTime", "Text", "Type",
                    "ContentFee", "PayMonth", "AddTime");
        });

        // 水电读数, 旧的在前; begin/end (yyyy-MM-dd) 限定报送日期
        route("/HoldAction/GetWaterElect", "GetWaterElect", r -> {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject rec : where("waterelect", "HoldKey", r.holder().getString("key"))) {
                String d = day.format(new Date(ms(rec, "AddTime")));
                if ((r.get("begin").isEmpty() || d.compareTo(r.get("begin")) >= 0)
                        && (r.get("end").isEmpty() || d.compareTo(r.get("end")) <= 0)) {
                    list.add(rec);
                }
            }
            return rows(page(sorted(list, "AddTime", false), r), "WaterRate", "Electricity", "WaterAmount",
                    "ElectricityAmount", "TotalWater", "TotalElectricity", "GarbageFee", "TotalAll", "PayMonth", "Status",
                    "AddTime", "WRemark", "ERemark", "Id");
        });
        // 单价和报送时段
        route("/HoldAction/Getwaterfee", "Getwaterfee", r -> {
            r.holder();
            JSONObject s = db.getJSONObject("settings");
            return ok("获取成功").put("rows", new JSONArray().put(new JSONObject().put("WaterRate", s.get("WaterRate"))
                    .put("Electricity", s.get("Electricity")).put("QueryBegin", queryBegin).put("QueryEnd", queryEnd)));
        });
        // key 为读数Id, 只能删未缴费的
        route("/HoldAction/delWaterElect", "delWaterElect", r -> {
            JSONObject rec = need(byId("waterelect", r.get("key")), "记录不存在");
            check(rec.optInt("Status") == 0, "此条记录已缴费，无法删除");
            delete("waterelect", rec);
            return ok("删除成功");
        });
        // 报送 (Id 空) 或修改未缴费的读数
        route("/HoldAction/Savewater", "Savewater", r -> {
            String key = r.holder().getString("key");
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            check(today.compareTo(queryBegin) >= 0 && today.compareTo(queryEnd) <= 0, "当前时间段无法报送");
            check(r.get("PayMonth").matches("[1-9][0-9]{0,2}"), "续费期数错误");
            JSONObject v = new JSONObject().put("WaterAmount", r.get("WaterAmount"))
                    .put("ElectricityAmount", r.get("ElectricityAmount")).put("PayMonth", Integer.parseInt(r.get("PayMonth")))
                    .put("WRemark", r.get("WRemark")).put("ERemark", r.get("ERemark"));
            totals(v);
            JSONObject rec;
            if (r.get("Id").isEmpty()) {
                rec = insert("waterelect").put("HoldKey", key).put("Status", 0).put("AddTime", now());
            } else {
                rec = owned("waterelect", r.get("Id"), key, "记录不存在");
                check(rec.optInt("Status") == 0, "此条记录已缴费，不可修改");
            }
            for (int i = 0; i < v.names().length(); i++) {
                rec.put(v.names().getString(i), v.get(v.names().getString(i)));
            }
            return ok(r.get("Id").isEmpty() ? "报送成功" : "修改成功");
        });
        // 有可修改 (未缴费) 的读数时给出 ylist
        route("/HoldAction/GetTopList", null, r -> {
            List<String> ids = new ArrayList<>();
            for (JSONObject rec : where("waterelect", "HoldKey", r.holder().getString("key"))) {
                if (rec.optInt("Status") == 0) {
                    ids.add(rec.getString("Id"));
                }
            }
            JSONObject o = ok("获取成功");
            return ids.isEmpty() ? o : o.put("ylist", String.join(",", ids));
        });
    }

    /** Normalises the meters (8 water, 4 power) and computes the rates, totals and garbage fee, 2 decimals. */
    static void totals(JSONObject rec) throws JSONException {
        JSONObject s = db.getJSONObject("settings");
        BigDecimal water = sum(rec, "WaterAmount", 8).multiply(new BigDecimal(s.getString("WaterRate")));
        BigDecimal power = sum(rec, "ElectricityAmount", 4).multiply(new BigDecimal(s.getString("Electricity")));
        BigDecimal garbage = new BigDecimal(s.getString("GarbageFee")).multiply(new BigDecimal(rec.getInt("PayMonth")));
        rec.put("WaterRate", s.get("WaterRate")).put("Electricity", s.get("Electricity"))
                .put("TotalWater", money(water)).put("TotalElectricity", money(power)).put("GarbageFee", money(garbage))
                .put("TotalAll", money(water.add(power).add(garbage)));
    }

    /** Sums the meters of a field, rewritten as exactly n readings joined by "+" (empty ones allowed). */
    private static BigDecimal sum(JSONObject rec, String field, int n) throws JSONException {
        // a raw "+" in the form body arrives as a space
        String[] parts = rec.getString(field).replace(' ', '+').split("\\+", -1);
        check(parts.length <= n, "读数格式错误");
        BigDecimal sum = BigDecimal.ZERO;
        String[] meters = new String[n];
        for (int i = 0; i < n; i++) {
            meters[i] = i < parts.length ? parts[i].trim() : "";
            if (!meters[i].isEmpty()) {
                check(meters[i].matches("\\d+(\\.\\d+)?"), "读数格式错误");
                sum = sum.add(new BigDecimal(meters[i]));
            }
        }
        rec.put(field, String.join("+", meters));
        return sum;
    }

    private static String money(BigDecimal b) {
        return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
