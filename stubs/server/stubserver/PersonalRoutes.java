/*
 * 物业服务器替身: 首页, 个人信息, 车辆, 密码, 头像, 租户 (stand-in of the estate's server: home and
 * personal addresses).
 */
package stubserver;

import static stubserver.StubServer.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PersonalRoutes {

    static void register() {
        // 首页按钮
        route("/HoldAction/GetButtonList", "GetButtonList",
                r -> rows(all("buttons"), "AndroidName", "AndroidPath", "AndroidAction"));
        // 小区紧急电话
        route("/HoldAction/GetEmergency", "GetEmergency", r -> {
            JSONObject c = byId("communities", r.get("comid"));
            return c == null || !c.has("ComTel") ? fail("暂无紧急电话")
                    : rows(Collections.singletonList(c), "ComTel", "PoliceStationTel");
        });

        // 个人信息: 一行, 小区/楼号/单元给名称
        route("/info/GetInfo", "GetInfo", r -> {
            JSONObject h = r.holder();
            JSONObject row = pick(h, "Email", "Mobi", "Door", "IdCard", "LoginName", "NickName", "Parking",
                    "RealName", "Sex", "Tel", "Photo", "UseType")
                    .put("Building", name("units", h.optString("UnitId")))
                    .put("Floor", name("floors", h.optString("FloorId")))
                    .put("CommunityId", name("communities", h.optString("ComId")));
            return ok("获取成功").put("rows", new JSONArray().put(row));
        });
        // 车牌号
        route("/info/Getholdcard", "Getholdcard", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject car : where("cars", "HoldKey", r.holder().getString("key"))) {
                rows.put(new JSONObject().put("CardNo", car.get("CarNo")));
            }
            return ok("获取成功").put("rows", rows);
        });
        // 保存个人信息: NickName, idCard, Tel 可不传
        route("/info/SetInfo", "SetInfo", r -> {
            JSONObject h = r.holder();
            check(r.get("Mobi").matches("\\d{11}"), "请输入正确的手机号码");
            check(r.get("Email").contains("@"), "请输入正确邮箱");
            check(Arrays.asList("空置", "自住", "出租").contains(r.get("UseType")), "住房类型错误");
            for (String f : new String[] { "NickName", "Tel", "Mobi", "Email", "UseType" }) {
                if (r.has(f)) {
                    h.put(f, r.get(f));
                }
            }
            if (r.has("idCard")) {
                h.put("IdCard", r.get("idCard"));
            }
            return ok("保存成功");
        });

        // 车辆
        route("/info/GetCar", "GetCar", r -> {
            List<JSONObject> list = where("cars", "HoldKey", r.holder().getString("key"));
            return list.isEmpty() ? fail("暂无车辆") : rows(list, "CarType", "CarNo", "Id");
        });
        route("/info/savecar", "savecar", r -> {
            String key = r.holder().getString("key");
            check(!r.get("CarType").isEmpty(), "车辆类型不能为空");
            check(!r.get("CarNo").isEmpty(), "车牌号不能为空");
            JSONObject car;
            if (r.get("Id").isEmpty()) {
                car = insert("cars").put("HoldKey", key);
            } else {
                car = owned("cars", r.get("Id"), key, "车辆不存在");
            }
            car.put("CarType", r.get("CarType")).put("CarNo", r.get("CarNo"));
            return ok(r.get("Id").isEmpty() ? "添加成功" : "修改成功");
        });
        // key 为车辆Id
        route("/info/delcar", "delcar", r -> {
            delete("cars", need(byId("cars", r.get("key")), "车辆不存在"));
            return ok("删除成功");
        });

        // 修改密码: 明文 OldPwd, NewPwd, Repwd
        route("/WorkerAction/updatepwd", "updatepwd", r -> {
            JSONObject h = r.holder();
            check(md5(r.get("OldPwd")).equals(h.optString("Pwd")), "原密码错误");
            check(!r.get("NewPwd").isEmpty(), "新密码不能为空");
            check(r.get("NewPwd").equals(r.get("Repwd")), "两次输入的新密码不同");
            h.put("Pwd", md5(r.get("NewPwd")));
            return ok("修改成功");
        });
        // 上传头像: Photo 为Base64图片
        route("/HoldAction/UpImg", "UpImg", r -> {
            JSONObject h = r.holder();
            JSONArray paths = pictures(r.get("Photo"));
            check(paths.length() == 1, "请选择一张图片");
            h.put("Photo", paths.get(0));
            return ok("上传成功");
        });

        // 租户
        route("/HoldAction/GetRenting", "GetRenting", r -> {
            List<JSONObject> list = where("tenants", "HoldKey", r.holder().getString("key"));
            return list.isEmpty() ? fail("暂无租户") : rows(list, "Name", "IdCard", "Tel", "Id", "ForUse", "ResidencePermit", "LiveTime");
        });
        // HoldId 为业主key; Id 空为添加
        route("/HoldAction/EditRenting", "EditRenting", r -> {
            String key = r.holder("HoldId").getString("key");
            check(!r.get("Name").isEmpty(), "租户姓名不能为空");
            check(r.get("IdCard").length() == 15 || r.get("IdCard").length() == 18, "身份证号为15或18位");
            check(r.get("Tel").matches("\\d{11}"), "请输入正确的手机号码");
            JSONObject t;
            if (r.get("Id").isEmpty()) {
                t = insert("tenants").put("HoldKey", key);
            } else {
                t = owned("tenants", r.get("Id"), key, "租户不存在");
            }
            for (String f : new String[] { "Name", "IdCard", "Tel", "ForUse", "ResidencePermit", "LiveTime" }) {
                t.put(f, r.get(f));
            }
            return ok(r.get("Id").isEmpty() ? "添加成功" : "修改成功");
        });
        // key 为租户Id
        route("/HoldAction/delrenting", "delrenting", r -> {
            delete("tenants", need(byId("tenants", r.get("key")), "租户不存在"));
            return ok("删除成功");
        });
    }
}
