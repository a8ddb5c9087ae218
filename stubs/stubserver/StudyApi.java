// Part of the stand-in learning server (see LearningServer): study plans (StudyMap.*) and live sessions (Live.*).
package stubserver;

import static stubserver.LearningServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class StudyApi {
	static final String[] PLAN_STATUS = { "", "进行中", "未开始", "已完成" };
	static final String[] STUDY_TYPE = { "必修", "选修", "自选" };

	static void register(LearningServer s) {
		s.api("StudyMap.StudyMap.GetStudyPlanList", r -> planList(s, r));
		s.api("StudyMap.StudyMap.GetStudyMapList", r -> {
			String mid = id(r.member());
			JsonArray a = new JsonArray();
			for (JsonObject p : granted(s, "Plans", mid))
				a.add(planItem(s, mid, p));
			return a;
		});
		s.api("StudyMap.StudyMap.GetAuthSelfList", r -> authSelf(s, r));
		s.api("StudyMap.StudyMap.GetStudyMapInfo", r -> mapInfo(s, r));
		s.api("StudyMap.StudyMap.GetStepInfo", r -> {
			String mid = id(r.member());
			JsonObject p = plan(s, r);
			return has(p, mid) ? eval(s, mid, p).getAsJsonArray("Steps") : new JsonArray();
		});
		s.api("StudyMap.StudyMap.GetTrainInfo", r -> trainInfo(s, r));
		s.api("Live.Live.GetLiveList", r -> liveList(s, r));
		s.api("Live.Live.GetLiveInfo", r -> liveItem(live(s, r)));
		s.api("Live.Live.GetLiveCanJoin", r -> {
			JsonObject l = live(s, r);
			return canJoin(has(l, id(r.member())) && liveStatus(l) != 2);
		});
		s.api("Live.Live.MemberJoin", r -> join(s, r));
	}

	// ---------- study plans ----------

	static JsonElement planList(LearningServer s, LearningServer.Req r) throws LearningServer.Fail {
		String mid = id(r.member());
		int status = r.num("Status", 0);
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject p : granted(s, "Plans", mid)) {
			JsonObject item = planItem(s, mid, p);
			item.addProperty("GrantDate", str(p, "GrantDate"));
			if (status < 1 || status > 3 || PLAN_STATUS[status].equals(str(item, "CurrentStatus")))
				items.add(item);
		}
		if (r.num("OrderBy", 0) == 1)
			items.sort(Comparator.comparing(o -> time(str(o, "EndDate"), true)));
		else
			items.sort(Comparator.comparing((JsonObject o) -> time(str(o, "GrantDate"), false)).reversed());
		JsonArray out = new JsonArray();
		for (JsonObject o : page(items, r.num("PageIndex", 1), r.num("PageSize", 10))) {
			o.remove("GrantDate");
			out.add(o);
		}
		return out;
	}

	static JsonObject planItem(LearningServer s, String mid, JsonObject p) {
		JsonObject e = eval(s, mid, p);
		JsonObject o = copy(p, "PlanID", "BatchID", "PlanName", "BeginDate", "EndDate");
		o.add("Progress", e.get("Progress"));
		String st;
		if (e.get("Done").getAsBoolean() || LocalDateTime.now().isAfter(time(str(p, "EndDate"), true)))
			st = PLAN_STATUS[3];
		else if (LocalDateTime.now().isBefore(time(str(p, "BeginDate"), false)))
			st = PLAN_STATUS[2];
		else
			st = PLAN_STATUS[1];
		o.addProperty("CurrentStatus", st);
		o.add("CurrentStep", e.get("CurrentStep"));
		o.add("InCompletedCount", e.get("InCompletedCount"));
		return o;
	}

	static JsonElement mapInfo(LearningServer s, LearningServer.Req r) throws LearningServer.Fail {
		String mid = id(r.member());
		JsonObject p = plan(s, r);
		JsonObject o = copy(p, "Creator", "PlanID", "BatchID", "PlanName", "Description", "TargetGroup", "Target", "BeginDate", "EndDate");
		boolean allow = has(p, mid);
		JsonObject e = allow ? eval(s, mid, p) : null;
		o.addProperty("Progress", allow ? e.get("Progress").getAsInt() : 0);
		o.addProperty("IsAllow", allow);
		o.addProperty("CanContinue", !allow || e.get("CanContinue").getAsBoolean());
		return o;
	}

	/** The plan named by PlanID (and BatchID, when sent). */
	static JsonObject plan(LearningServer s, LearningServer.Req r) throws LearningServer.Fail {
		for (JsonElement el : s.data.get("study").getAsJsonArray("Plans")) {
			JsonObject p = el.getAsJsonObject();
			if (str(p, "PlanID").equals(r.str("PlanID")) && (r.str("BatchID").isEmpty() || str(p, "BatchID").equals(r.str("BatchID"))))
				return p;
		}
		throw new LearningServer.Fail(404, "学习计划不存在");
	}

	/**
	 * Works out a plan for one member: its steps as the app reads them, with each task's status,
	 * each step's open and complete conditions, and the plan's progress.
	 */
	static JsonObject eval(LearningServer s, String mid, JsonObject p) {
		JsonArray steps = new JsonArray();
		boolean prevDone = true, allDone = true, canContinue = true;
		String current = null;
		int sum = 0, count = 0, left = 0;
		for (JsonElement se : p.getAsJsonArray("Steps")) {
			JsonObject st = se.getAsJsonObject();
			JsonArray tasks = new JsonArray();
			boolean tasksDone = true;
			for (JsonElement te : st.getAsJsonArray("Tasks")) {
				JsonObject t = task(s, mid, te.getAsJsonObject());
				sum += t.remove("Progress").getAsInt();
				count++;
				int status = t.get("Status").getAsInt();
				if (status != 2) {
					left++;
					tasksDone = false;
				}
				if (status == 3 && t.get("StudyType").getAsInt() == 1)
					canContinue = false;
				tasks.add(t);
			}
			JsonArray open = new JsonArray();
			boolean isOpen = true;
			for (JsonElement ce : array(st, "OpenCondition")) {
				// the only open condition: the previous step is completed
				open.add(condition("完成上一阶段 " + (prevDone ? 1 : 0) + "/1", prevDone));
				isOpen &= prevDone;
			}
			JsonArray complete = new JsonArray();
			boolean done = tasksDone;
			if (array(st, "CompletedCondition").size() > 0) {
				done = true;
				for (JsonElement ce : array(st, "CompletedCondition")) {
					JsonObject c = ce.getAsJsonObject();
					int type = c.get("StudyType").getAsInt();
					int total = 0, have = 0;
					for (JsonElement te : tasks) {
						JsonObject t = te.getAsJsonObject();
						if (t.get("StudyType").getAsInt() == type) {
							total++;
							if (t.get("Status").getAsInt() == 2)
								have++;
						}
					}
					int need = c.has("Count") ? c.get("Count").getAsInt() : total;
					complete.add(condition("完成" + STUDY_TYPE[type - 1] + "任务 " + Math.min(have, need) + "/" + need, have >= need));
					done &= have >= need;
				}
			}
			boolean isCurrent = current == null && isOpen && !done;
			if (isCurrent)
				current = str(st, "StepName");
			JsonObject o = copy(st, "StepName", "EndDate");
			o.addProperty("IsOpen", isOpen ? 1 : 0);
			o.addProperty("IsCurrentStep", isCurrent);
			o.add("Member_StepDetail", tasks);
			o.add("OpenCondition", open);
			o.add("CompletedCondition", complete);
			steps.add(o);
			prevDone = done;
			allDone &= done;
		}
		JsonObject e = new JsonObject();
		e.add("Steps", steps);
		e.addProperty("Done", allDone);
		e.addProperty("Progress", allDone ? 100 : Math.min(99, count == 0 ? 0 : sum / count));
		e.addProperty("InCompletedCount", left);
		e.addProperty("CurrentStep", current == null ? "" : current);
		e.addProperty("CanContinue", canContinue);
		return e;
	}

	/** A task with the member's Status (0 not begun, 1 doing, 2 done, 3 overdue), Score and Progress. */
	static JsonObject task(LearningServer s, String mid, JsonObject t) {
		JsonObject o = copy(t, "TaskID", "TaskName", "BeginDate", "EndDate");
		if (t.has("Creator"))
			o.addProperty("Creator", str(t, "Creator"));
		String id = str(t, "TaskID");
		int type = t.get("DetailType").getAsInt();
		int progress = 0, score = -1;
		if (type == 1) {
			progress = CourseApi.passed(s, mid, id) ? 100 : Math.min(99, CourseApi.progress(s, mid, id));
		} else if (type == 3) {
			JsonObject res = ExamApi.result(s, mid, id);
			if (res != null) {
				score = res.get("Score").getAsInt();
				progress = res.get("PassStatus").getAsInt() == 1 ? 100 : 0;
			}
		} else if (type == 4) {
			progress = joined(s, mid, id) ? 100 : 0;
		}
		int status;
		if (progress == 100)
			status = 2;
		else if (LocalDateTime.now().isBefore(time(str(t, "BeginDate"), false)))
			status = 0;
		else if (LocalDateTime.now().isAfter(time(str(t, "EndDate"), true)))
			status = 3;
		else
			status = 1;
		o.addProperty("Status", status);
		o.addProperty("DetailType", type);
		o.addProperty("StudyType", t.get("StudyType").getAsInt());
		o.addProperty("Score", score);
		o.addProperty("Progress", progress);
		return o;
	}

	static JsonElement authSelf(LearningServer s, LearningServer.Req r) throws LearningServer.Fail {
		String mid = id(r.member());
		int type = r.num("PlanType", 0);
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject t : granted(s, "AuthSelf", mid)) {
			if (t.get("PlanType").getAsInt() == type) {
				JsonObject o = task(s, mid, t);
				o.remove("Progress");
				o.remove("Score");
				items.add(o);
			}
		}
		items.sort(Comparator.comparing((JsonObject o) -> time(str(o, "BeginDate"), false)).reversed());
		JsonArray out = new JsonArray();
		items.forEach(out::add);
		return out;
	}

	static JsonElement trainInfo(LearningServer s, LearningServer.Req r) throws LearningServer.Fail {
		String mid = id(r.member());
		for (JsonElement el : s.data.get("study").getAsJsonArray("TrainPlans")) {
			JsonObject p = el.getAsJsonObject();
			if (!str(p, "PlanID").equals(r.str("PlanID")))
				continue;
			if (!has(p, mid))
				throw new LearningServer.Fail(403, "您不在该培训计划的培训对象中");
			JsonArray tasks = new JsonArray();
			int sum = 0;
			for (JsonElement te : p.getAsJsonArray("Tasks")) {
				JsonObject t = task(s, mid, te.getAsJsonObject());
				sum += t.remove("Progress").getAsInt();
				tasks.add(t);
			}
			JsonObject o = copy(p, "PlanName", "Description", "EndDate");
			o.addProperty("Progress", tasks.size() == 0 ? 0 : sum / tasks.size());
			o.add("Member_PlanDetail", tasks);
			return o;
		}
		throw new LearningServer.Fail(404, "培训计划不存在");
	}

	// ---------- live sessions ----------

	static JsonElement liveList(LearningServer s, LearningServer.Req r) throws LearningServer.Fail {
		String company = str(r.member(), "CustomerID");
		String key = r.str("Keyword").trim();
		List<JsonObject> items = new ArrayList<>();
		for (JsonElement el : s.data.get("study").getAsJsonArray("Lives")) {
			JsonObject l = el.getAsJsonObject();
			if (str(l, "CustomerID").equals(company) && str(l, "VCName").contains(key))
				items.add(liveItem(l));
		}
		items.sort(Comparator.comparing((JsonObject o) -> time(str(o, "StartDate"), false)).reversed());
		JsonArray out = new JsonArray();
		page(items, r.num("PageIndex", 1), r.num("PageSize", 10)).forEach(out::add);
		return out;
	}

	static JsonObject live(LearningServer s, LearningServer.Req r) throws LearningServer.Fail {
		String company = str(r.member(), "CustomerID");
		for (JsonElement el : s.data.get("study").getAsJsonArray("Lives")) {
			JsonObject l = el.getAsJsonObject();
			if (str(l, "VCID").equals(r.str("VCID")) && str(l, "CustomerID").equals(company))
				return l;
		}
		throw new LearningServer.Fail(404, "直播不存在");
	}

	static JsonObject liveItem(JsonObject l) {
		JsonObject o = copy(l, "VCID", "VCName", "StartDate", "EndDate");
		o.addProperty("VCStatus", liveStatus(l));
		return o;
	}

	/** 0 not started, 1 on air, 2 ended. */
	static int liveStatus(JsonObject l) {
		LocalDateTime now = LocalDateTime.now();
		return now.isBefore(time(str(l, "StartDate"), false)) ? 0 : now.isAfter(time(str(l, "EndDate"), true)) ? 2 : 1;
	}

	static JsonElement join(LearningServer s, LearningServer.Req r) throws LearningServer.Fail {
		String mid = id(r.member());
		JsonObject l = live(s, r);
		if (!has(l, mid) || liveStatus(l) == 2)
			return canJoin(false);
		synchronized (s) {
			if (!joined(s, mid, str(l, "VCID"))) {
				JsonObject j = new JsonObject();
				j.addProperty("VCID", str(l, "VCID"));
				j.addProperty("MemberID", mid);
				j.addProperty("JoinDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
				s.data.get("study").getAsJsonArray("LiveJoins").add(j);
			}
		}
		return canJoin(true);
	}

	static boolean joined(LearningServer s, String mid, String vcid) {
		synchronized (s) {
			for (JsonElement el : s.data.get("study").getAsJsonArray("LiveJoins")) {
				JsonObject j = el.getAsJsonObject();
				if (str(j, "VCID").equals(vcid) && str(j, "MemberID").equals(mid))
					return true;
			}
		}
		return false;
	}

	static JsonObject canJoin(boolean b) {
		JsonObject o = new JsonObject();
		o.addProperty("CanJoin", b);
		return o;
	}

	// ---------- helpers ----------

	static String id(JsonObject member) {
		return str(member, "MemberID");
	}

	/** The records of a kind whose Members list holds the member. */
	static List<JsonObject> granted(LearningServer s, String kind, String mid) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement el : s.data.get("study").getAsJsonArray(kind)) {
			if (has(el.getAsJsonObject(), mid))
				out.add(el.getAsJsonObject());
		}
		return out;
	}

	static boolean has(JsonObject o, String mid) {
		for (JsonElement m : array(o, "Members")) {
			if (m.getAsString().equals(mid))
				return true;
		}
		return false;
	}

	static JsonArray array(JsonObject o, String key) {
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	static JsonObject copy(JsonObject from, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys)
			o.addProperty(k, str(from, k));
		return o;
	}

	static JsonObject condition(String name, boolean done) {
		JsonObject o = new JsonObject();
		o.addProperty("Name", name);
		o.addProperty("IsCompleted", done ? 1 : 0);
		return o;
	}

	/** "yyyy-MM-dd[ HH:mm[:ss]]"; a bare date ends at the end of that day when end is true. */
	static LocalDateTime time(String text, boolean end) {
		String t = text.trim().replace('T', ' ');
		if (t.length() <= 10)
			return end ? LocalDate.parse(t).atTime(23, 59, 59) : LocalDate.parse(t).atStartOfDay();
		return LocalDateTime.parse(t.length() == 16 ? t + ":00" : t, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	static <T> List<T> page(List<T> items, int index, int size) {
		int from = Math.max(0, (index - 1) * size);
		return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + size));
	}
}
