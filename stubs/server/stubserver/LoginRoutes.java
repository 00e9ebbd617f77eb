/*
 * 物业服务器替身: 登录和注册的地址 (stand-in of the estate's server: login and register).
 */
package stubserver;

import static stubserver.StubServer.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

class LoginRoutes {

    static void register() {
        // 物业公司列表
        route("/Login/GetProperty", "GetProperty", r -> rows(all("properties"), "Name", "Id"));
        // 某物业的小区
        route("/Login/GetComlist", "GetComlist", r -> {
            List<JSONObject> list = where("communities", "ProId", r.get("ProId"));
            return list.isEmpty() ? fail("该物业暂无小区") : rows(list, "Name", "Id");
        });
        // 登录: Password 为密码的MD5
        route("/Login/Login", "HLogin", r -> {
            for (JSONObject h : where("residents", "LoginName", r.get("Name"))) {
                if (h.optString("ComId").equals(r.get("comId"))) {
                    check(h.optString("Pwd").equalsIgnoreCase(r.get("Password")), "密码错误");
                    return ok("登录成功").put("key", h.getString("key"));
                }
            }
            return fail("用户名不存在");
        });

        // 某地区的小区: province 可带可不带"省"
        route("/Regist/GetCom", "GetCom", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : all("communities")) {
                if (province(c.optString("Province")).equals(province(r.get("province")))
                        && c.optString("City").equals(r.get("city")) && c.optString("Area").equals(r.get("area"))) {
                    list.add(c);
                }
            }
            return list.isEmpty() ? fail("暂无小区") : rows(list, "Id", "Name");
        });
        // 小区的楼号
        route("/Regist/GetFloor", "GetFloor", r -> {
            List<JSONObject> list = where("floors", "ComId", r.get("key"));
            return list.isEmpty() ? fail("暂无栋号") : rows(list, "Id", "Name");
        });
        // 楼号的单元
        route("/Regist/GetUnit", "GetUnit", r -> {
            List<JSONObject> list = where("units", "FloorId", r.get("FloorId"));
            return list.isEmpty() ? fail("暂无单元") : rows(list, "Id", "Name");
        });
        // 注册: Floor 为楼号id, Building 为单元id (空 = 所有单元)
        route("/Regist/Register", "Register", r -> {
            String name = r.get("LoginName"), pwd = r.get("LoginPwd"), unit = r.get("Building");
            check(name.length() >= 4 && name.length() <= 20, "用户名为4-20位字符");
            check(where("residents", "LoginName", name).isEmpty(), "用户名已存在");
            check(pwd.length() >= 6 && pwd.length() <= 15, "密码为6-15位字符");
            check(pwd.equals(r.get("RePwd")), "两次输入的密码不同");
            need(byId("communities", r.get("CommunityId")), "小区不存在");
            JSONObject floor = byId("floors", r.get("Floor"));
            check(floor != null && floor.optString("ComId").equals(r.get("CommunityId")), "栋号不存在");
            JSONObject u = byId("units", unit);
            check(unit.isEmpty() || u != null && u.optString("FloorId").equals(r.get("Floor")), "单元不存在");
            check(!r.get("Door").isEmpty(), "房号不能为空");
            check(!r.get("RealName").isEmpty(), "请输入真实姓名");
            check(r.get("Mobi").matches("\\d{11}"), "请输入正确的手机号码");
            check(r.get("Email").contains("@"), "请输入正确邮箱");
            db.getJSONArray("residents").put(new JSONObject().put("key", UUID.randomUUID().toString())
                    .put("LoginName", name).put("Pwd", md5(pwd)).put("ComId", r.get("CommunityId"))
                    .put("FloorId", r.get("Floor")).put("UnitId", unit).put("Door", r.get("Door"))
                    .put("RealName", r.get("RealName")).put("Sex", r.get("Sex")).put("Mobi", r.get("Mobi"))
                    .put("Email", r.get("Email")).put("Photo", "/pictures/head.png"));
            return ok("注册成功");
        });
    }

    private static String province(String s) {
        return s.endsWith("省") ? s.substring(0, s.length() - 1) : s;
    }
}
