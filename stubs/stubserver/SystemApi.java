// Part of the stand-in learning server (see LearningServer): login and account, welcome page,
// version, messages, bubbles, ads, feedback, check-in and the maintenance pages.
package stubserver;

import static stubserver.LearningServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class SystemApi {
	static final String UUID_EMPTY = "00000000-0000-0000-0000-000000000000";

	static void register(LearningServer s) {
		s.api("System.System.Login", r -> login(s, r));
		s.api("System.System.GetWelcomePage", r -> {
			JsonObject page = customer(s, r.member().get("CustomerID").getAsString()).getAsJsonObject("WelcomePage").deepCopy();
			page.addProperty("Picture", abs(s, page.get("Picture").getAsString()));
			return page;
		});
		s.api("System.System.GetVersionInfo", r -> {
			JsonObject v = sys(s).getAsJsonObject("Version");
			JsonObject o = new JsonObject();
			o.addProperty("IsForceUpdate", v.get("IsForceUpdate").getAsBoolean());
			o.addProperty("IsLatest", compareVersion(r.str("clientVersion"), v.get("LatestVersion").getAsString()) >= 0);
			o.addProperty("LatestVersion", v.get("LatestVersion").getAsString());
			o.addProperty("UpdateInfo", v.get("UpdateInfo").getAsString());
			o.addProperty("DownloadUrl", abs(s, v.get("DownloadUrl").getAsString()));
			return o;
		});
		s.api("System.System.GetOnlineCount", r -> {
			JsonObject me = r.member();
			String customerId = me.get("CustomerID").getAsString();
			String self = me.get("MemberID").getAsString();
			Set<String> others = new HashSet<>();
			synchronized (s) {
				for (String memberId : s.sessions.values()) {
					JsonObject m = s.findMember(memberId);
					if (m != null && !memberId.equals(self) && m.get("CustomerID").getAsString().equals(customerId))
						others.add(memberId);
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("IsReached", others.size() >= customer(s, customerId).get("OnlineLimit").getAsInt());
			return o;
		});
		s.api("System.System.FindPassword", r -> findPassword(s, r));
		s.api("System.System.RegisterPush", r -> {
			String memberId = r.member().get("MemberID").getAsString();
			JsonArray regs = sys(s).getAsJsonArray("PushRegistrations");
			JsonObject reg = byKey(regs, "MemberID", memberId);
			if (reg == null) {
				reg = new JsonObject();
				reg.addProperty("MemberID", memberId);
				regs.add(reg);
			}
			reg.addProperty("PushUserID", r.str("PushUserID"));
			reg.addProperty("PushChannelID", r.str("PushChannelID"));
			reg.addProperty("Enable", Boolean.parseBoolean(r.str("Enable")));
			return ok(true);
		});
		s.api("System.System.AddFeedback", r -> {
			JsonObject m = r.member();
			JsonObject f = new JsonObject();
			f.addProperty("MemberID", m.get("MemberID").getAsString());
			f.addProperty("Content", r.str("Content"));
			f.addProperty("AddTime", now());
			sys(s).getAsJsonArray("Feedbacks").add(f);
			return ok(true);
		});
		s.api("System.System.GetBubble", r -> bubble(s, r.member()));
		s.api("System.System.AuthorizationTask", r -> {
			JsonObject m = r.member();
			JsonObject b = byKey(sys(s).getAsJsonArray("Bubbles"), "BubbleID", r.str("BubbleID"));
			if (b == null || !offered(b, m))
				throw new LearningServer.Fail(302, "任务不存在");
			JsonObject a = new JsonObject();
			a.addProperty("MemberID", m.get("MemberID").getAsString());
			for (String k : new String[] { "BubbleID", "Type", "Content", "BatchID", "Creator" })
				a.addProperty(k, r.str(k));
			a.addProperty("AddTime", now());
			sys(s).getAsJsonArray("Authorizations").add(a);
			return ok(true);
		});
		s.api("System.System.GetAdList", r -> {
			String customerId = r.member().get("CustomerID").getAsString();
			List<JsonObject> ads = new ArrayList<>();
			for (JsonElement e : sys(s).getAsJsonArray("Ads"))
				if (e.getAsJsonObject().get("CustomerID").getAsString().equals(customerId))
					ads.add(e.getAsJsonObject());
			ads.sort((a, b) -> a.get("OrderNum").getAsInt() - b.get("OrderNum").getAsInt());
			JsonArray out = new JsonArray();
			for (JsonObject a : ads) {
				JsonObject o = a.deepCopy();
				o.remove("CustomerID");
				o.addProperty("Picture", abs(s, a.get("Picture").getAsString()));
				out.add(o);
			}
			return out;
		});

		s.api("Member.Member.GetMemberScore", r -> {
			JsonObject m = r.member();
			int year = yearScore(s, m);
			JsonObject o = new JsonObject();
			o.addProperty("YearScore", String.valueOf(year));
			o.addProperty("TotalScore", String.valueOf(year + m.get("EarlierScore").getAsInt()));
			return o;
		});
		s.api("Member.Member.UpdatePassword", r -> {
			JsonObject m = r.member();
			if (!m.get("Password").getAsString().equals(r.str("OldPassword")))
				return refusal("旧密码错误");
			m.addProperty("Password", r.str("NewPassword"));
			m.addProperty("IsModifyPassword", false);
			return ok(true);
		});
		s.api("Member.Member.ModifyHeader", r -> {
			JsonObject m = r.member();
			byte[] jpeg;
			try {
				jpeg = Base64.getMimeDecoder().decode(r.str("Header"));
			} catch (IllegalArgumentException e) {
				throw new LearningServer.Fail(303, "头像数据无效");
			}
			String path = "upload/header/" + m.get("MemberID").getAsString() + "-" + System.nanoTime() + ".jpg";
			s.page(path, q -> new LearningServer.Reply(200, "image/jpeg", jpeg));
			m.addProperty("HeaderUrl", path);
			return ok(true);
		});
		s.api("Member.Member.GetQR", r -> {
			JsonObject o = new JsonObject();
			o.addProperty("QRCodeUrl", abs(s, r.member().get("QRCode").getAsString()));
			return o;
		});

		s.api("Message.Message.GetMessageCount", r -> {
			JsonObject o = new JsonObject();
			o.addProperty("MessageCount", messages(s, r.member(), r.num("IsRead", 0) == 1).size());
			return o;
		});
		s.api("Message.Message.SetAllRead", r -> {
			for (JsonObject msg : messages(s, r.member(), false))
				msg.addProperty("IsRead", true);
			return ok(true);
		});
		s.api("Message.Message.GetMessageList", r -> {
			List<JsonObject> list = messages(s, r.member(), r.num("IsRead", 0) == 1);
			list.sort((a, b) -> b.get("CreateDate").getAsString().compareTo(a.get("CreateDate").getAsString()));
			JsonArray out = new JsonArray();
			for (JsonObject msg : page(list, r.num("PageIndex", 1), r.num("PageSize", 10))) {
				JsonObject o = new JsonObject();
				for (String k : new String[] { "Content", "CreateDate", "Creator" })
					o.add(k, msg.get(k));
				out.add(o);
			}
			return out;
		});

		s.api("Plan.Plan.GetPlanList", r -> {
			JsonObject m = r.member();
			JsonArray out = new JsonArray();
			for (JsonElement e : s.data.get("study").getAsJsonArray("Plans")) {
				JsonObject p = e.getAsJsonObject();
				if (!p.getAsJsonArray("Members").contains(m.get("MemberID")))
					continue;
				JsonObject o = new JsonObject();
				for (String k : new String[] { "PlanID", "BatchID", "PlanName", "BeginDate", "EndDate" })
					o.add(k, p.get(k));
				out.add(o);
			}
			return out;
		});
		s.api("Plan.Plan.GetQRList", r -> {
			JsonObject m = r.member();
			String planId = r.str("PlanForID");
			if (byKey(s.data.get("study").getAsJsonArray("Plans"), "PlanID", planId) == null)
				throw new LearningServer.Fail(404, "学习计划不存在");
			JsonArray checkIns = sys(s).getAsJsonArray("CheckIns");
			boolean done = false;
			for (JsonElement e : checkIns) {
				JsonObject c = e.getAsJsonObject();
				done |= c.get("PlanID").getAsString().equals(planId) && c.get("MemberID").equals(m.get("MemberID"));
			}
			if (!done) {
				JsonObject c = new JsonObject();
				c.addProperty("PlanID", planId);
				c.add("MemberID", m.get("MemberID"));
				c.addProperty("CheckInTime", now());
				checkIns.add(c);
			}
			JsonArray out = new JsonArray();
			for (JsonElement e : checkIns) {
				JsonObject c = e.getAsJsonObject();
				if (!c.get("PlanID").getAsString().equals(planId))
					continue;
				JsonObject who = s.findMember(c.get("MemberID").getAsString());
				JsonObject o = new JsonObject();
				o.add("RealName", who.get("RealName"));
				o.add("DepartmentName", who.get("DepartmentName"));
				o.add("CheckInTime", c.get("CheckInTime"));
				out.add(o);
			}
			return out;
		});

		s.page("study/appjson.htm", r -> LearningServer.Reply.html("[{\"maintain\":\"" + sys(s).get("Maintain").getAsString() + "\"}]"));
		s.page("app_offline.htm", r -> LearningServer.Reply.html(
				"<html><head><meta charset=\"utf-8\"><title>系统维护</title></head><body><h2>系统维护中</h2><p>学习平台正在升级维护，请稍后再试。</p></body></html>"));
	}

	static JsonElement login(LearningServer s, LearningServer.Req r) throws LearningServer.Fail {
		JsonObject c = null;
		for (JsonElement e : sys(s).getAsJsonArray("Customers"))
			if (e.getAsJsonObject().get("CustomerCode").getAsString().equalsIgnoreCase(r.str("CustomerCode").trim()))
				c = e.getAsJsonObject();
		if (c == null)
			throw new LearningServer.Fail(201, "企业编码不存在");
		JsonObject m = account(s, c.get("CustomerID").getAsString(), r.str("UserName"));
		if (m == null || !m.get("Password").getAsString().equals(r.str("Password")))
			throw new LearningServer.Fail(202, "用户名或密码错误");
		synchronized (s) {
			r.newSessionId = s.newSession(m.get("MemberID").getAsString());
		}
		JsonObject o = new JsonObject();
		for (String k : new String[] { "MemberID", "CustomerID", "RealName", "HeaderUrl", "NickName", "DepartmentName" })
			o.addProperty(k, m.get(k).getAsString());
		o.addProperty("HeaderUrl", abs(s, m.get("HeaderUrl").getAsString()));
		o.add("IsModifyPassword", m.get("IsModifyPassword"));
		return o;
	}

	static JsonElement findPassword(LearningServer s, LearningServer.Req r) {
		String code = r.str("CustomerCode").trim();
		JsonObject m = null;
		for (JsonElement e : sys(s).getAsJsonArray("Customers")) {
			JsonObject c = e.getAsJsonObject();
			if (m == null && (code.isEmpty() || c.get("CustomerCode").getAsString().equalsIgnoreCase(code)))
				m = account(s, c.get("CustomerID").getAsString(), r.str("UserName").trim());
		}
		JsonObject o = new JsonObject();
		if (m == null) {
			o.addProperty("Result", 2);
		} else if (m.get("Email").getAsString().isEmpty()) {
			o.addProperty("Result", 3);
		} else {
			JsonObject mail = new JsonObject();
			mail.add("MemberID", m.get("MemberID"));
			mail.add("Email", m.get("Email"));
			mail.addProperty("SendTime", now());
			sys(s).getAsJsonArray("PasswordMails").add(mail);
			o.addProperty("Result", 1);
			o.add("Email", m.get("Email"));
		}
		return o;
	}

	/** The first bubble offered to the member that the member has not accepted yet, else an empty one. */
	static JsonObject bubble(LearningServer s, JsonObject m) {
		for (JsonElement e : sys(s).getAsJsonArray("Bubbles")) {
			JsonObject b = e.getAsJsonObject();
			if (!offered(b, m))
				continue;
			boolean accepted = false;
			for (JsonElement a : sys(s).getAsJsonArray("Authorizations"))
				accepted |= a.getAsJsonObject().get("MemberID").equals(m.get("MemberID"))
						&& a.getAsJsonObject().get("BubbleID").equals(b.get("BubbleID"));
			if (accepted)
				continue;
			JsonObject o = b.deepCopy();
			o.remove("CustomerID");
			o.remove("MemberIDs");
			o.addProperty("Icon", abs(s, b.get("Icon").getAsString()));
			return o;
		}
		JsonObject o = new JsonObject();
		o.addProperty("BubbleID", UUID_EMPTY);
		for (String k : new String[] { "Type", "Content", "BatchID", "Creator", "Icon", "ButtonText", "Title", "Summary",
				"BulletinTitle", "Source", "AddTime" })
			o.addProperty(k, "");
		return o;
	}

	/** A bubble goes to the members it names, or to every member of its company when it names none. */
	static boolean offered(JsonObject b, JsonObject m) {
		JsonArray ids = b.getAsJsonArray("MemberIDs");
		return b.get("CustomerID").equals(m.get("CustomerID")) && (ids.size() == 0 || ids.contains(m.get("MemberID")));
	}

	/** Credits of the company's courses the member has passed. */
	static int yearScore(LearningServer s, JsonObject m) {
		int sum = 0;
		for (JsonElement e : s.data.get("course").getAsJsonArray("Courses")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("CustomerID").equals(m.get("CustomerID"))
					&& CourseApi.passed(s, m.get("MemberID").getAsString(), c.get("CourseID").getAsString()))
				sum += c.get("Score").getAsInt();
		}
		return sum;
	}

	/** The member's messages that are read (read=true) or unread. */
	static List<JsonObject> messages(LearningServer s, JsonObject m, boolean read) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : sys(s).getAsJsonArray("Messages")) {
			JsonObject msg = e.getAsJsonObject();
			if (msg.get("MemberID").equals(m.get("MemberID")) && msg.get("IsRead").getAsBoolean() == read)
				list.add(msg);
		}
		return list;
	}

	static JsonObject account(LearningServer s, String customerId, String userName) {
		for (JsonElement e : sys(s).getAsJsonArray("Members")) {
			JsonObject m = e.getAsJsonObject();
			if (m.get("CustomerID").getAsString().equals(customerId) && m.get("UserName").getAsString().equalsIgnoreCase(userName))
				return m;
		}
		return null;
	}

	static JsonObject customer(LearningServer s, String customerId) {
		return byKey(sys(s).getAsJsonArray("Customers"), "CustomerID", customerId);
	}

	static JsonObject byKey(JsonArray list, String key, String value) {
		for (JsonElement e : list)
			if (e.getAsJsonObject().get(key).getAsString().equals(value))
				return e.getAsJsonObject();
		return null;
	}

	static <T> List<T> page(List<T> list, int index, int size) {
		int from = Math.max(0, (index - 1) * size);
		return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
	}

	/** Compares dotted version names part by part as numbers ("1.10" is newer than "1.9"). */
	static int compareVersion(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static JsonObject sys(LearningServer s) {
		return s.data.get("system");
	}

	/** A path under the server becomes a full address; full addresses and "" stay as they are. */
	static String abs(LearningServer s, String path) {
		return path.isEmpty() || path.toLowerCase(Locale.ROOT).startsWith("http") ? path : s.url() + path;
	}


	static JsonObject refusal(String msg) {
		JsonObject o = ok(false);
		o.addProperty("ErrorMsg", msg);
		return o;
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
