// Part of the stand-in learning server (see LearningServer): the Exam.* methods and the exam pages
// (ExamMobile.aspx shows a paper and grades the answers, CheckAnswer.aspx shows a graded paper).
package stubserver;

import static stubserver.LearningServer.find;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.LearningServer.Fail;
import stubserver.LearningServer.Reply;
import stubserver.LearningServer.Req;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ExamApi {
	static final String UUID_EMPTY = "00000000-0000-0000-0000-000000000000";
	static final String NO_DATE = "1900-01-01 00:00:00";
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static void register(LearningServer s) {
		s.api("Exam.Exam.GetExamCatalogList", r -> catalogs(s, r.member()));
		s.api("Exam.Exam.GetExamList", r -> list(s, r));
		s.api("Exam.Exam.GetMyExamList", r -> myList(s, r));
		s.api("Exam.Exam.GetExamInfo", r -> info(s, r));
		s.api("Exam.Exam.SignUp", r -> signUp(s, r));
		s.page("study/exam/exammobile.aspx", r -> examPage(s, r));
		s.page("study/exam/checkanswer.aspx", r -> checkPage(s, r));
	}

	/** The member's result of an exam: null if never submitted, else Score (best), PassStatus, SubmitDate (last). */
	static JsonObject result(LearningServer s, String memberId, String testingId) {
		synchronized (s) {
			List<JsonObject> recs = records(s, memberId, testingId);
			if (recs.isEmpty())
				return null;
			JsonObject o = new JsonObject();
			o.addProperty("Score", best(recs));
			o.addProperty("PassStatus", passed(recs) ? 1 : 0);
			o.addProperty("SubmitDate", recs.get(recs.size() - 1).get("SubmitDate").getAsString());
			return o;
		}
	}

	// ---------------------------------------------------------------- API

	static JsonElement catalogs(LearningServer s, JsonObject m) {
		synchronized (s) {
			JsonArray out = new JsonArray();
			List<JsonObject> open = visible(s, m, 0);
			for (JsonObject c : all(s, "Catalogs")) {
				if (!str(c, "CustomerID").equals(str(m, "CustomerID")))
					continue;
				JsonObject o = new JsonObject();
				for (String k : new String[] {"CatalogID", "CatalogName", "ParentID"})
					o.addProperty(k, str(c, k));
				o.addProperty("LevelID", num(c, "LevelID", 1));
				int n = 0;
				for (JsonObject e : open)
					if (inCatalog(s, str(e, "CatalogID"), str(c, "CatalogID")))
						n++;
				o.addProperty("ExamCount", n);
				out.add(o);
			}
			return out;
		}
	}

	static JsonElement list(LearningServer s, Req r) throws Fail {
		JsonObject m = r.member();
		synchronized (s) {
			String key = r.str("Keyword").trim().toLowerCase();
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject e : visible(s, m, r.num("ExamType", 0)))
				if (inCatalog(s, str(e, "CatalogID"), r.str("CatalogID")) && str(e, "TestingName").toLowerCase().contains(key))
					found.add(e);
			found.sort(Comparator.comparing(e -> str(e, "ExamNo")));
			return page(s, m, found, r);
		}
	}

	static JsonElement myList(LearningServer s, Req r) throws Fail {
		JsonObject m = r.member();
		synchronized (s) {
			int pass = r.num("PassStatus", -1);
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject e : visible(s, m, 2)) {
				List<JsonObject> recs = records(s, str(m, "MemberID"), str(e, "TestingID"));
				if (inCatalog(s, str(e, "CatalogID"), r.str("CatalogID")) && (pass == -1 || pass == (passed(recs) ? 1 : 0)))
					found.add(e);
			}
			if (r.num("OrderBy", 2) == 2)
				found.sort(Comparator.comparing((JsonObject e) -> lastDate(records(s, str(m, "MemberID"), str(e, "TestingID")))).reversed());
			else
				found.sort(Comparator.comparing(e -> str(e, "ExamNo")));
			return page(s, m, found, r);
		}
	}

	static JsonElement info(LearningServer s, Req r) throws Fail {
		JsonObject m = r.member();
		synchronized (s) {
			JsonObject e = exam(s, m, r.str("TestingID"));
			String mid = str(m, "MemberID");
			List<JsonObject> recs = records(s, mid, str(e, "TestingID"));
			JsonObject o = item(s, e, mid);
			for (String k : new String[] {"BeginDate", "EndDate", "Description", "Password", "RelationCourseList"})
				o.addProperty(k, str(e, k));
			o.addProperty("BeginTime", str(e, "BeginTime", "00:00"));
			o.addProperty("EndTime", str(e, "EndTime", "23:59"));
			o.addProperty("Week", "");
			o.addProperty("IsFixed", false);
			o.addProperty("ExamUrl", s.url() + "study/exam/ExamMobile.aspx");
			o.addProperty("ExamStatus", status(s, e, mid));
			o.addProperty("Score", paperScore(paper(s, e.getAsJsonArray("PaperIDs").get(0).getAsString())));
			o.addProperty("PassScore", num(e, "PassScore", 60));
			o.addProperty("TimeLimit", num(e, "TimeLimit", 0));
			int min = -1, max = -1;
			for (JsonObject rec : recs) {
				int sc = num(rec, "Score", 0);
				min = min < 0 ? sc : Math.min(min, sc);
				max = Math.max(max, sc);
			}
			o.addProperty("MinScore", min);
			o.addProperty("MaxScore", max);
			o.addProperty("ScoreFrom", 1);
			o.addProperty("PaperCount", e.getAsJsonArray("PaperIDs").size());
			o.addProperty("AvailableTimes", available(e, recs));
			o.addProperty("AllowReExamTimes", num(e, "AllowReExamTimes", 0));
			o.addProperty("ExamTimeLimitType", num(e, "ExamTimeLimitType", 0));
			o.addProperty("ReExamInterval", num(e, "ReExamInterval", 0));
			o.addProperty("LastExamIntervalTime", Duration.between(date(lastDate(recs)), LocalDateTime.now()).getSeconds());
			boolean canTake = refusal(s, e, mid) == null;
			o.addProperty("CanReExam", canTake);
			o.addProperty("CanMobile", bool(e, "CanMobile", true));
			o.addProperty("CanViewPaper", bool(e, "CanViewPaper", true));
			JsonObject progress = progress(s, mid, str(e, "TestingID"));
			JsonArray papers = new JsonArray();
			int order = 1;
			for (JsonElement pid : e.getAsJsonArray("PaperIDs")) {
				JsonObject p = paper(s, pid.getAsString()), po = new JsonObject();
				JsonObject last = null;
				for (JsonObject rec : recs)
					if (str(rec, "PaperID").equals(pid.getAsString()))
						last = rec;
				int st = progress != null && str(progress, "PaperID").equals(pid.getAsString()) ? 1 : last == null || canTake ? 0 : 3;
				po.addProperty("OrderNum", order++);
				po.addProperty("PaperID", pid.getAsString());
				po.addProperty("PaperName", str(p, "PaperName"));
				po.addProperty("PaperScore", paperScore(p));
				po.addProperty("PaperStatus", st);
				po.addProperty("Score", last == null ? -1 : num(last, "Score", 0));
				po.addProperty("SubmitDate", last == null ? NO_DATE : str(last, "SubmitDate"));
				po.addProperty("TestingTimes", (last == null ? 0 : num(last, "Times", 0)) + (st == 3 ? 0 : 1));
				po.addProperty("TimeLimit", num(p, "TimeLimit", 0));
				papers.add(po);
			}
			o.add("Paper_InfoList", papers);
			return o;
		}
	}

	static JsonElement signUp(LearningServer s, Req r) throws Fail {
		JsonObject m = r.member();
		synchronized (s) {
			JsonObject e = exam(s, m, r.str("TestingID"));
			String mid = str(m, "MemberID");
			boolean ok = bool(e, "NeedSignUp", false) && signUpOf(s, mid, str(e, "TestingID")) == null && !ended(e);
			if (ok) {
				JsonObject su = new JsonObject();
				su.addProperty("MemberID", mid);
				su.addProperty("TestingID", str(e, "TestingID"));
				su.addProperty("Status", -2);
				su.addProperty("SignUpDate", LocalDateTime.now().format(FMT));
				s.data.get("exam").getAsJsonArray("SignUps").add(su);
			}
			JsonObject o = new JsonObject();
			o.addProperty("Success", ok);
			return o;
		}
	}

	// ---------------------------------------------------------------- pages

	static Reply examPage(LearningServer s, Req r) throws Fail {
		JsonObject m = r.member();
		synchronized (s) {
			String mid = str(m, "MemberID");
			JsonObject e = exam(s, m, r.str("testingid"));
			String pid = r.str("paperid");
			if (!e.getAsJsonArray("PaperIDs").toString().contains("\"" + pid + "\""))
				throw new Fail(404, "试卷不存在");
			String no = refusal(s, e, mid);
			if (no != null)
				return page(str(e, "TestingName"), "<p>" + no + "</p>" + backButton());
			JsonObject p = paper(s, pid);
			JsonArray ongoing = s.data.get("exam").getAsJsonArray("InProgress");
			JsonObject progress = progress(s, mid, str(e, "TestingID"));
			if (r.str("action").equals("submit"))
				return submit(s, r, e, p, mid, progress);
			if (progress != null)
				ongoing.remove(progress);
			progress = new JsonObject();
			progress.addProperty("MemberID", mid);
			progress.addProperty("TestingID", str(e, "TestingID"));
			progress.addProperty("PaperID", pid);
			progress.addProperty("StartDate", LocalDateTime.now().format(FMT));
			ongoing.add(progress);
			StringBuilder b = new StringBuilder();
			b.append("<p>").append(esc(str(p, "PaperName"))).append("　限时").append(num(p, "TimeLimit", 0) / 60)
					.append("分钟　满分").append(paperScore(p)).append("分　及格").append(num(e, "PassScore", 60)).append("分</p>");
			b.append("<form method=\"post\" action=\"ExamMobile.aspx\">");
			for (String k : new String[] {"client", "memberid", "testingid", "paperid"})
				b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.str(k))).append("\">");
			b.append("<input type=\"hidden\" name=\"action\" value=\"submit\">");
			int i = 1;
			for (JsonElement qe : p.getAsJsonArray("Questions")) {
				JsonObject q = qe.getAsJsonObject();
				b.append("<div class=\"q\"><p>").append(i++).append(". ").append(esc(str(q, "Title")))
						.append("（").append(num(q, "Score", 0)).append("分）</p>");
				char letter = 'A';
				for (JsonElement opt : q.getAsJsonArray("Options")) {
					b.append("<label><input type=\"radio\" name=\"").append(str(q, "QuestionID")).append("\" value=\"").append(letter)
							.append("\"> ").append(letter).append(". ").append(esc(opt.getAsString())).append("</label><br>");
					letter++;
				}
				b.append("</div>");
			}
			b.append("<button type=\"submit\">交卷</button></form>");
			return page(str(e, "TestingName"), b.toString());
		}
	}

	static Reply submit(LearningServer s, Req r, JsonObject e, JsonObject p, String mid, JsonObject progress) {
		if (progress == null || !str(progress, "PaperID").equals(r.str("paperid")))
			return page(str(e, "TestingName"), "<p>请先打开试卷再交卷</p>" + backButton());
		int score = 0;
		JsonObject answers = new JsonObject();
		for (JsonElement qe : p.getAsJsonArray("Questions")) {
			JsonObject q = qe.getAsJsonObject();
			String a = r.str(str(q, "QuestionID"));
			answers.addProperty(str(q, "QuestionID"), a);
			if (a.equals(str(q, "Answer")))
				score += num(q, "Score", 0);
		}
		boolean pass = score >= num(e, "PassScore", 60);
		JsonObject rec = new JsonObject();
		rec.addProperty("MemberID", mid);
		rec.addProperty("TestingID", str(e, "TestingID"));
		rec.addProperty("PaperID", str(progress, "PaperID"));
		rec.addProperty("Times", records(s, mid, str(e, "TestingID")).size() + 1);
		rec.addProperty("Score", score);
		rec.addProperty("PassStatus", pass ? 1 : 0);
		rec.addProperty("SubmitDate", LocalDateTime.now().format(FMT));
		rec.add("Answers", answers);
		s.data.get("exam").getAsJsonArray("Records").add(rec);
		s.data.get("exam").getAsJsonArray("InProgress").remove(progress);
		return page(str(e, "TestingName"), "<p>交卷成功</p><p>得分：<b id=\"score\">" + score + "</b>/" + paperScore(p) + "分</p><p id=\"pass\">"
				+ (pass ? "通过" : "未通过") + "</p>" + backButton());
	}

	static Reply checkPage(LearningServer s, Req r) throws Fail {
		JsonObject m = r.member();
		synchronized (s) {
			JsonObject e = exam(s, m, r.str("testingid"));
			if (!bool(e, "CanViewPaper", true))
				return page(str(e, "TestingName"), "<p>该考试不允许查看试卷</p>" + backButton());
			JsonObject rec = null;
			for (JsonObject x : records(s, str(m, "MemberID"), str(e, "TestingID")))
				if (str(x, "PaperID").equals(r.str("paperid")) && num(x, "Times", 0) == r.num("testingtimes", 0))
					rec = x;
			if (rec == null)
				return page(str(e, "TestingName"), "<p>暂无答卷</p>" + backButton());
			JsonObject p = paper(s, str(rec, "PaperID"));
			StringBuilder b = new StringBuilder("<p>").append(esc(str(p, "PaperName"))).append("　第").append(num(rec, "Times", 0))
					.append("次　").append(str(rec, "SubmitDate")).append("</p><p>得分：").append(num(rec, "Score", 0)).append("/")
					.append(paperScore(p)).append("分　").append(num(rec, "PassStatus", 0) == 1 ? "通过" : "未通过").append("</p>");
			int i = 1;
			for (JsonElement qe : p.getAsJsonArray("Questions")) {
				JsonObject q = qe.getAsJsonObject();
				String a = rec.has("Answers") ? str(rec.getAsJsonObject("Answers"), str(q, "QuestionID")) : "";
				boolean right = a.equals(str(q, "Answer"));
				b.append("<div class=\"q\"><p>").append(i++).append(". ").append(esc(str(q, "Title"))).append("</p><p>你的答案：")
						.append(a.isEmpty() ? "未作答" : a).append("　正确答案：").append(str(q, "Answer")).append("　")
						.append(right ? "✔ " + num(q, "Score", 0) + "分" : "✘ 0分").append("</p></div>");
			}
			return page(str(e, "TestingName"), b.toString() + backButton());
		}
	}

	static Reply page(String title, String body) {
		return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
	}

	static String backButton() {
		return "<p><button type=\"button\" onclick=\"window.Android.exit()\">返回</button></p>";
	}

	// ---------------------------------------------------------------- rules

	/** Why the member may not take the exam now, or null. */
	static String refusal(LearningServer s, JsonObject e, String mid) {
		List<JsonObject> recs = records(s, mid, str(e, "TestingID"));
		LocalDateTime now = LocalDateTime.now();
		if (now.isBefore(begin(e)))
			return "考试尚未开始";
		if (ended(e))
			return "考试已结束";
		if (bool(e, "NeedSignUp", false)) {
			JsonObject su = signUpOf(s, mid, str(e, "TestingID"));
			if (su == null)
				return "请先报名";
			if (num(su, "Status", 0) != 0)
				return "报名尚未通过审核";
		}
		if (!bool(e, "CanMobile", true))
			return "该考试不支持移动端";
		if (passed(recs))
			return "考试已通过";
		if (available(e, recs) <= 0)
			return "考试次数已用完";
		if (Duration.between(date(lastDate(recs)), now).getSeconds() < num(e, "ReExamInterval", 0))
			return "未到重考时间";
		return null;
	}

	static int status(LearningServer s, JsonObject e, String mid) {
		if (bool(e, "NeedSignUp", false)) {
			JsonObject su = signUpOf(s, mid, str(e, "TestingID"));
			if (su == null)
				return -1;
			if (num(su, "Status", 0) != 0)
				return num(su, "Status", 0);
		}
		if (progress(s, mid, str(e, "TestingID")) != null)
			return 1;
		return records(s, mid, str(e, "TestingID")).isEmpty() ? 0 : 3;
	}

	/** The fields of a list item for this member. */
	static JsonObject item(LearningServer s, JsonObject e, String mid) {
		List<JsonObject> recs = records(s, mid, str(e, "TestingID"));
		JsonObject o = new JsonObject();
		for (String k : new String[] {"TestingID", "ExamNo", "TestingName", "CatalogID"})
			o.addProperty(k, str(e, k));
		o.addProperty("CatalogName", str(find(all(s, "Catalogs"), "CatalogID", str(e, "CatalogID")), "CatalogName"));
		o.addProperty("PassStatus", passed(recs) ? 1 : 0);
		LocalDateTime now = LocalDateTime.now();
		o.addProperty("CanExam", !now.isBefore(begin(e)) && !ended(e));
		o.addProperty("ExamScore", recs.isEmpty() ? -1 : best(recs));
		o.addProperty("SubmitDate", lastDate(recs));
		int allow = num(e, "AllowReExamTimes", 0);
		o.addProperty("ReExamineTimes", passed(recs) ? 0 : Math.max(0, allow - Math.max(recs.size() - 1, 0)));
		return o;
	}

	static JsonArray page(LearningServer s, JsonObject m, List<JsonObject> exams, Req r) {
		int size = Math.max(1, r.num("PageSize", 10)), from = (Math.max(1, r.num("PageIndex", 1)) - 1) * size;
		JsonArray out = new JsonArray();
		for (int i = from; i < exams.size() && i < from + size; i++)
			out.add(item(s, exams.get(i), str(m, "MemberID")));
		return out;
	}

	/** The member's company's exams: type 0 those not ended, type 2 those the member has submitted, other all. */
	static List<JsonObject> visible(LearningServer s, JsonObject m, int type) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject e : all(s, "Exams")) {
			if (!str(e, "CustomerID").equals(str(m, "CustomerID")))
				continue;
			if (type == 0 && ended(e) || type == 2 && records(s, str(m, "MemberID"), str(e, "TestingID")).isEmpty())
				continue;
			out.add(e);
		}
		return out;
	}

	static JsonObject exam(LearningServer s, JsonObject m, String testingId) throws Fail {
		JsonObject e = find(all(s, "Exams"), "TestingID", testingId);
		if (e == null || !str(e, "CustomerID").equals(str(m, "CustomerID")))
			throw new Fail(404, "考试不存在");
		return e;
	}

	/** True when the catalog is the filter or lies below it; an empty filter matches all. */
	static boolean inCatalog(LearningServer s, String catalogId, String filter) {
		if (filter.isEmpty() || filter.equals(UUID_EMPTY))
			return true;
		for (JsonObject c = find(all(s, "Catalogs"), "CatalogID", catalogId); c != null; c = find(all(s, "Catalogs"), "CatalogID", str(c, "ParentID")))
			if (str(c, "CatalogID").equals(filter))
				return true;
		return false;
	}

	static List<JsonObject> records(LearningServer s, String mid, String testingId) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject x : all(s, "Records"))
			if (str(x, "MemberID").equals(mid) && str(x, "TestingID").equals(testingId))
				out.add(x);
		out.sort(Comparator.comparingInt(x -> num(x, "Times", 0)));
		return out;
	}

	static JsonObject progress(LearningServer s, String mid, String testingId) {
		for (JsonObject x : all(s, "InProgress"))
			if (str(x, "MemberID").equals(mid) && str(x, "TestingID").equals(testingId))
				return x;
		return null;
	}

	static JsonObject signUpOf(LearningServer s, String mid, String testingId) {
		for (JsonObject x : all(s, "SignUps"))
			if (str(x, "MemberID").equals(mid) && str(x, "TestingID").equals(testingId))
				return x;
		return null;
	}

	static boolean passed(List<JsonObject> recs) {
		for (JsonObject x : recs)
			if (num(x, "PassStatus", 0) == 1)
				return true;
		return false;
	}

	static int best(List<JsonObject> recs) {
		int b = -1;
		for (JsonObject x : recs)
			b = Math.max(b, num(x, "Score", 0));
		return b;
	}

	static String lastDate(List<JsonObject> recs) {
		return recs.isEmpty() ? NO_DATE : str(recs.get(recs.size() - 1), "SubmitDate");
	}

	static int available(JsonObject e, List<JsonObject> recs) {
		return passed(recs) ? 0 : num(e, "AllowReExamTimes", 0) + 1 - recs.size();
	}

	static JsonObject paper(LearningServer s, String id) {
		JsonElement p = s.data.get("exam").getAsJsonObject("Papers").get(id);
		return p == null ? null : p.getAsJsonObject();
	}

	static int paperScore(JsonObject p) {
		int n = 0;
		for (JsonElement q : p.getAsJsonArray("Questions"))
			n += num(q.getAsJsonObject(), "Score", 0);
		return n;
	}

	static LocalDateTime begin(JsonObject e) {
		return LocalDate.parse(str(e, "BeginDate")).atTime(java.time.LocalTime.parse(str(e, "BeginTime", "00:00")));
	}

	static boolean ended(JsonObject e) {
		return LocalDateTime.now().isAfter(LocalDate.parse(str(e, "EndDate")).atTime(java.time.LocalTime.parse(str(e, "EndTime", "23:59"))));
	}

	static LocalDateTime date(String text) {
		return LocalDateTime.parse(text, FMT);
	}

	// ---------------------------------------------------------------- JSON helpers

	static List<JsonObject> all(LearningServer s, String key) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement x : s.data.get("exam").getAsJsonArray(key))
			out.add(x.getAsJsonObject());
		return out;
	}

	static String str(JsonObject o, String k) {
		return str(o, k, "");
	}

	static String str(JsonObject o, String k, String def) {
		return o == null || !o.has(k) || o.get(k).isJsonNull() ? def : o.get(k).getAsString();
	}

	static int num(JsonObject o, String k, int def) {
		return o.has(k) ? o.get(k).getAsInt() : def;
	}

	static boolean bool(JsonObject o, String k, boolean def) {
		return o.has(k) ? o.get(k).getAsBoolean() : def;
	}

	static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
