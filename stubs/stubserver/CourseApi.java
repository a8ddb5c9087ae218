// Part of the stand-in learning server (see LearningServer): catalogs, courses, study records,
// comments, subscriptions, favourites, documents, the course web player and the document SOAP call.
package stubserver;

import static stubserver.LearningServer.find;
import static stubserver.LearningServer.ok;
import static stubserver.LearningServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.LearningServer.Fail;
import stubserver.LearningServer.Req;

/**
 * Serves the course, favourite, document and document-SOAP endpoints from the JSON arrays under
 * s.data "course" (Courses, Catalogs, SectionRecords, Comments, Subscriptions, Favorites, Tags,
 * Documents, DocumentCatalogs). Handlers read and change those arrays in place. Each handler holds
 * the LearningServer's monitor while it runs, so a request sees no half-done change from another.
 */
class CourseApi {
	/**
	 * The ID the app sends for "none": noFilter treats it like an empty string, and item reports
	 * it as LastStudySectionID when the member has no study record.
	 */
	static final String UUID_EMPTY = "00000000-0000-0000-0000-000000000000";

	/**
	 * Handler shape for api: it receives the request and the calling member's object, so handlers
	 * need not look the member up themselves. Throwing Fail produces an error reply with its code
	 * and message.
	 */
	interface Call {
		JsonElement call(Req r, JsonObject m) throws Fail;
	}

	/**
	 * Binds every API name and page path to its handler. The three s.page handlers do not go
	 * through api, so each takes the server lock itself.
	 */
	static void register(LearningServer s) {
		api(s, "Course.Course.GetCourseCatalogList", (r, m) -> catalogs(s, m, false));
		api(s, "Course.Course.GetRecommendCatalogList", (r, m) -> catalogs(s, m, true));
		api(s, "Course.Course.GetCourseList", (r, m) -> courseList(s, r, m, false));
		api(s, "Course.Course.GetPositionCourseList", (r, m) -> courseList(s, r, m, true));
		api(s, "Course.Course.GetMyCourseList", (r, m) -> {
			// "My courses" are those where the member has at least one section record. They are
			// sorted newest study first. The StudyTime strings compare correctly as text because
			// now() always writes the fixed-width yyyy-MM-dd HH:mm:ss form.
			List<JsonObject> list = filter(courses(s, m), c -> !records(s, id(m), str(c, "CourseID")).isEmpty());
			list.sort(Comparator.comparing((JsonObject c) -> lastStudy(s, id(m), str(c, "CourseID"))).reversed());
			return page(r, list, c -> item(s, m, c));
		});
		api(s, "Course.Course.GetPositionCourseScore", (r, m) -> {
			// Adds the Score of each position course the member has passed, then caps the total at
			// YearMaxScore. For example, with a maximum of 40 and passed courses worth 30 and 20,
			// got is 50 and ObtainScore is "40.0". Both values are sent as String.valueOf(double)
			// text.
			double max = s.data.get("course").get("YearMaxScore").getAsDouble(), got = 0;
			for (JsonObject c : courses(s, m))
				if (c.get("Position").getAsBoolean() && passed(s, id(m), str(c, "CourseID")))
					got += c.get("Score").getAsDouble();
			JsonObject o = new JsonObject();
			o.addProperty("ObtainScore", String.valueOf(Math.min(got, max)));
			o.addProperty("YearMaxScore", String.valueOf(max));
			return o;
		});
		api(s, "Course.Course.GetCourseInfo", (r, m) -> item(s, m, course(s, m, r.str("CourseID"))));
		api(s, "Course.Course.GetCourseSection", (r, m) -> sections(s, m, course(s, m, r.str("CourseID"))));
		api(s, "Course.Course.GetCourseResource", (r, m) -> {
			JsonArray a = new JsonArray();
			// Each resource is copied, so the stored entry keeps its relative FileUrl. The size is
			// read while FileUrl is still relative; once abs has turned it into a URL, fileSize
			// would look for the wrong file.
			for (JsonElement e : course(s, m, r.str("CourseID")).getAsJsonArray("Resources")) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				o.addProperty("ResourceSize", fileSize(s, str(o, "FileUrl")));
				o.addProperty("FileUrl", abs(s, str(o, "FileUrl")));
				a.add(o);
			}
			return a;
		});
		api(s, "Course.Course.AddStudyCount", (r, m) -> {
			JsonObject c = course(s, m, r.str("CourseID"));
			// course hands back the object held in the shared Courses array, so the new count
			// shows up in later StudyCount and StudyNumber replies.
			c.addProperty("StudyCount", c.get("StudyCount").getAsInt() + 1);
			return ok(true);
		});
		api(s, "Course.Course.AddStudyRecord", (r, m) -> addStudyRecord(s, r, m));
		api(s, "Course.Course.GetCourseComment", (r, m) -> comments(s, m, course(s, m, r.str("CourseID"))));
		api(s, "Course.Course.AddCourseComment", (r, m) -> addComment(s, r, m));
		// Lists the subscribed catalogs in catalogList order, drops the picture and sets Type to
		// 1, the same code submitSubscribe uses for "subscribe".
		api(s, "Course.Course.GetMySubscribe", (r, m) -> {
			Set<String> subs = subscriptions(s, id(m));
			JsonArray a = new JsonArray();
			for (JsonObject c : catalogList(s, m, null)) {
				if (!subs.contains(str(c, "CatalogID")))
					continue;
				JsonObject o = catalogItem(s, c);
				o.remove("PictureUrl");
				o.addProperty("Type", 1);
				a.add(o);
			}
			return a;
		});
		api(s, "Course.Course.SubmitSubscribe", (r, m) -> submitSubscribe(s, r, m));
		api(s, "Favorite.Favorite.GetFavoriteList", (r, m) -> favoriteList(s, r, m));
		api(s, "Favorite.Favorite.GetTagList", (r, m) -> {
			JsonArray a = new JsonArray();
			// Tags belong to a single member; own keeps only the caller's tags.
			for (JsonObject t : own(s, "Tags", id(m))) {
				JsonObject o = new JsonObject();
				o.addProperty("TagID", str(t, "TagID"));
				o.addProperty("TagName", str(t, "TagName"));
				a.add(o);
			}
			return a;
		});
		api(s, "Favorite.Favorite.AddFavorite", (r, m) -> addFavorite(s, r, m));
		api(s, "Favorite.Favorite.DeleteFavorite", (r, m) -> {
			JsonObject f = favorite(s, id(m), r.str("KeyID"));
			if (f == null)
				throw new Fail(404, "未收藏该课程");
			// With no TagID (empty or the none-ID), the whole favourite is deleted. With a TagID,
			// only that tag is taken off and the favourite stays. Removing a tag the favourite
			// does not carry changes nothing and still replies ok.
			if (noFilter(r.str("TagID")))
				list(s, "Favorites").remove(f);
			else
				f.getAsJsonArray("TagIDs").remove(new JsonPrimitive(r.str("TagID")));
			return ok(true);
		});
		api(s, "Document.Document.GetDocumentList", (r, m) -> documentList(s, r, m));
		api(s, "Document.Document.GetDocumentCatalogList", (r, m) -> {
			JsonArray a = new JsonArray();
			// Returns the caller company's document catalogs as copies with CustomerID taken out,
			// so the stored entries keep it.
			for (JsonObject d : filter(objects(list(s, "DocumentCatalogs")), d -> str(d, "CustomerID").equals(str(m, "CustomerID")))) {
				JsonObject o = d.deepCopy();
				o.remove("CustomerID");
				a.add(o);
			}
			return a;
		});
		// Course web player page; see coursePage.
		s.page("study/lmsv2/mobilecourseredirect.aspx", r -> {
			synchronized (s) {
				return coursePage(s, r);
			}
		});
		s.page("study/m/courseshare.aspx", r -> {
			synchronized (s) {
				// The share page looks the course up among every company's courses and never reads
				// a member.
				JsonObject c = find(objects(list(s, "Courses")), "CourseID", r.str("courseid"));
				if (c == null)
					throw new Fail(404, "课程不存在");
				return LearningServer.Reply.html(html(str(c, "CourseName"), "<p>" + esc(str(c, "Description")) + "</p>"));
			}
		});
		s.page("android_ws_formal/service1.asmx", r -> {
			synchronized (s) {
				return soap(s, r);
			}
		});
	}

	/**
	 * Wraps a Call for s.api. The member is resolved and the handler runs inside synchronized (s),
	 * which puts all API handlers and pages in one order. A Fail passes through to s.api
	 * unchanged.
	 */
	static void api(LearningServer s, String name, Call c) {
		s.api(name, r -> {
			synchronized (s) {
				return c.call(r, r.member());
			}
		});
	}

	/** The member's progress in a course, 0-100: the mean of its lesson sections' progress. */
	static int progress(LearningServer s, String memberId, String courseId) {
		// Example: lesson sections at 100 and 50 give 150 / 2 = 75. Integer division truncates, so
		// 100 and 33 give 66. Exam sections (type 2) do not count, and a course with no lesson
		// sections reports 0.
		JsonObject c = find(objects(list(s, "Courses")), "CourseID", courseId);
		if (c == null)
			return 0;
		int sum = 0, n = 0;
		for (JsonObject sec : objects(c.getAsJsonArray("Sections"))) {
			if (sec.get("SectionType").getAsInt() != 1)
				continue;
			sum += sectionProgress(sec, record(s, memberId, courseId, str(sec, "SectionID"), false));
			n++;
		}
		return n == 0 ? 0 : sum / n;
	}

	/** Passed: every lesson section completed and every exam section's exam passed. */
	static boolean passed(LearningServer s, String memberId, String courseId) {
		JsonObject c = find(objects(list(s, "Courses")), "CourseID", courseId);
		// Each sectionProgress is at most 100, so a mean of exactly 100 means every lesson section
		// is at 100. A course without lesson sections has progress 0, so it is never passed.
		if (c == null || progress(s, memberId, courseId) < 100)
			return false;
		for (JsonObject sec : objects(c.getAsJsonArray("Sections"))) {
			if (sec.get("SectionType").getAsInt() == 2 && !examPassed(s, memberId, str(sec, "SectionID")))
				return false;
		}
		return true;
	}

	static boolean examPassed(LearningServer s, String memberId, String testingId) {
		// testingId is the exam section's SectionID. No stored result counts as not passed, and
		// only a PassStatus of 1 counts as passed.
		JsonObject res = ExamApi.result(s, memberId, testingId);
		return res != null && res.get("PassStatus").getAsInt() == 1;
	}

	static int sectionProgress(JsonObject sec, JsonObject rec) {
		// No record gives 0 and "completed" gives 100. Otherwise the value is RunTime as a share
		// of PlayLength, capped at 100; RunTime 90 of 120 gives 75. A PlayLength of 0 or less
		// gives 0 and so avoids dividing by zero.
		if (rec == null)
			return 0;
		if ("completed".equals(str(rec, "RunStatus")))
			return 100;
		int len = sec.get("PlayLength").getAsInt();
		return len <= 0 ? 0 : Math.min(100, rec.get("RunTime").getAsInt() * 100 / len);
	}

	// ---- catalogs ----

	static JsonArray catalogs(LearningServer s, JsonObject m, boolean zone) {
		// zone false lists the ordinary catalogs (course catalog list), true lists the zones
		// (recommend list).
		JsonArray a = new JsonArray();
		for (JsonObject c : catalogList(s, m, zone))
			a.add(catalogItem(s, c));
		return a;
	}

	/** The member's company catalogs (zones or ordinary ones; null: both), by level and order. */
	static List<JsonObject> catalogList(LearningServer s, JsonObject m, Boolean zone) {
		// Only the caller company's catalogs are kept. Since false sorts before true, ordinary
		// catalogs come before zones when both are asked for (zone null). Then LevelID and
		// OrderNum sort ascending.
		List<JsonObject> list = filter(objects(list(s, "Catalogs")), c -> str(c, "CustomerID").equals(str(m, "CustomerID"))
				&& (zone == null || c.get("Zone").getAsBoolean() == zone));
		list.sort(Comparator.comparing((JsonObject c) -> c.get("Zone").getAsBoolean())
				.thenComparingInt(c -> c.get("LevelID").getAsInt()).thenComparingInt(c -> c.get("OrderNum").getAsInt()));
		return list;
	}

	static JsonObject catalogItem(LearningServer s, JsonObject c) {
		// The reply object is built field by field, so stored fields not named here, such as Zone
		// and CustomerID, never leave the server.
		JsonObject o = new JsonObject();
		for (String k : new String[] { "CatalogID", "CatalogName", "ParentID" })
			o.addProperty(k, str(c, k));
		o.addProperty("OrderNum", c.get("OrderNum").getAsInt());
		o.addProperty("LevelID", c.get("LevelID").getAsInt());
		o.addProperty("PictureUrl", abs(s, str(c, "PictureUrl")));
		return o;
	}

	/** A catalog and all its sub-catalogs. */
	static Set<String> subtree(LearningServer s, Set<String> roots) {
		// Repeats full passes over Catalogs until a pass adds nothing, so a child listed before
		// its parent is still found. Example: roots {A}, C (parent B) listed before B (parent A);
		// pass 1 adds B, pass 2 adds C, pass 3 adds nothing. ids.add returns false for IDs already
		// present, so repeated links cannot keep the loop going.
		Set<String> ids = new HashSet<>(roots);
		boolean grown = true;
		while (grown) {
			grown = false;
			for (JsonObject c : objects(list(s, "Catalogs")))
				if (ids.contains(str(c, "ParentID")) && ids.add(str(c, "CatalogID")))
					grown = true;
		}
		return ids;
	}

	static boolean inCatalogs(JsonObject course, Set<String> ids) {
		// A course belongs to a catalog set through its own CatalogID or through any ID in its
		// Zones array.
		if (ids.contains(str(course, "CatalogID")))
			return true;
		for (JsonElement z : course.getAsJsonArray("Zones"))
			if (ids.contains(z.getAsString()))
				return true;
		return false;
	}

	static String catalogPath(LearningServer s, String catalogId) {
		// Builds "Parent/Child" names by recursing up ParentID. The recursion ends at the first
		// ParentID with no matching catalog, which yields "".
		JsonObject c = find(objects(list(s, "Catalogs")), "CatalogID", catalogId);
		if (c == null)
			return "";
		String parent = catalogPath(s, str(c, "ParentID"));
		return parent.isEmpty() ? str(c, "CatalogName") : parent + "/" + str(c, "CatalogName");
	}

	// ---- courses ----

	static List<JsonObject> courses(LearningServer s, JsonObject m) {
		// Only courses whose CustomerID equals the member's; every course lookup in this class
		// starts from here except the share page, soap and favoriteList.
		return filter(objects(list(s, "Courses")), c -> str(c, "CustomerID").equals(str(m, "CustomerID")));
	}

	static JsonObject course(LearningServer s, JsonObject m, String courseId) throws Fail {
		JsonObject c = find(courses(s, m), "CourseID", courseId);
		if (c == null)
			throw new Fail(404, "课程不存在");
		return c;
	}

	static JsonArray courseList(LearningServer s, Req r, JsonObject m, boolean position) {
		// Filters are applied one after another to fresh lists; the result is then sorted and
		// paged.
		String mid = id(m);
		List<JsonObject> list = courses(s, m);
		if (position)
			list = filter(list, c -> c.get("Position").getAsBoolean());
		// LearningStatus 1 keeps recommended courses and 2 keeps the latest ones. 7 keeps courses
		// in the member's subscribed catalogs or their sub-catalogs. Any other value, and the
		// default 0, keeps all.
		int ls = r.num("LearningStatus", 0);
		if (ls == 1)
			list = filter(list, c -> c.get("IsRecommend").getAsInt() == 1);
		else if (ls == 2)
			list = filter(list, c -> c.get("IsLastest").getAsInt() == 1);
		else if (ls == 7) {
			Set<String> subs = subtree(s, subscriptions(s, mid));
			list = filter(list, c -> inCatalogs(c, subs));
		}
		if (!noFilter(r.str("CatalogID"))) {
			// A CatalogID filter also takes in every sub-catalog of that catalog.
			Set<String> ids = subtree(s, new HashSet<>(Arrays.asList(r.str("CatalogID"))));
			list = filter(list, c -> inCatalogs(c, ids));
		}
		String kw = r.str("Keyword").trim(), tag = r.str("TagName").trim(), pass = r.str("PassStatus").trim();
		// Keyword is a case-sensitive substring of CourseName, and TagName must equal one of the
		// course's Tags. PassStatus "1" keeps passed courses; any other non-empty value keeps the
		// courses not passed.
		if (!kw.isEmpty())
			list = filter(list, c -> str(c, "CourseName").contains(kw));
		if (!tag.isEmpty())
			list = filter(list, c -> c.getAsJsonArray("Tags").contains(new JsonPrimitive(tag)));
		if (!pass.isEmpty())
			list = filter(list, c -> passed(s, mid, str(c, "CourseID")) == pass.equals("1"));
		if (!r.str("RelationCourseList").isEmpty()) {
			// Pipe-separated course IDs, for example "a|b" gives [a, b].
			List<String> ids = Arrays.asList(r.str("RelationCourseList").split("\\|"));
			list = filter(list, c -> ids.contains(str(c, "CourseID")));
		}
		Comparator<JsonObject> score = Comparator.comparingDouble(c -> avgScore(s, str(c, "CourseID")));
		Comparator<JsonObject> count = Comparator.comparingInt(c -> c.get("StudyCount").getAsInt());
		Comparator<JsonObject> time = Comparator.comparing(c -> str(c, "AddTime"));
		// OrderBy 0/1 sorts by mean comment score, 2/3 by study count and 4 by AddTime, ascending
		// then descending. 6 sorts top and recommended courses first, 7 by last study, and
		// anything else (default 5) newest first. List.sort is stable, so ties keep their earlier
		// order.
		switch (r.num("OrderBy", 5)) {
		case 0: list.sort(score); break;
		case 1: list.sort(score.reversed()); break;
		case 2: list.sort(count); break;
		case 3: list.sort(count.reversed()); break;
		case 4: list.sort(time); break;
		case 6:
			// reversed() turns round the whole chain, giving IsTop descending, then IsRecommend
			// descending, then AddTime descending.
			list.sort(Comparator.comparingInt((JsonObject c) -> c.get("IsTop").getAsInt())
					.thenComparingInt(c -> c.get("IsRecommend").getAsInt()).thenComparing(time).reversed());
			break;
		// Courses never studied have lastStudy "" and so end up last after reversing.
		case 7: list.sort(Comparator.comparing((JsonObject c) -> lastStudy(s, mid, str(c, "CourseID"))).reversed()); break;
		default: list.sort(time.reversed());
		}
		return page(r, list, c -> item(s, m, c));
	}

	/** A course as the app reads it, with this member's favourite, progress, pass and last section. */
	static JsonObject item(LearningServer s, JsonObject m, JsonObject c) {
		String cid = str(c, "CourseID"), mid = id(m);
		JsonObject o = new JsonObject();
		for (String k : new String[] { "CourseID", "CourseName", "Description", "Content", "AddTime", "SerialNumber" })
			o.addProperty(k, str(c, k));
		o.addProperty("CoursePicture", abs(s, str(c, "CoursePicture")));
		o.addProperty("CatalogName", catalogPath(s, str(c, "CatalogID")));
		o.addProperty("ZipFile", abs(s, str(c, "ZipFile")));
		// The share link points at the courseshare page registered in register.
		o.addProperty("ToWeiXin", s.url() + "study/m/courseshare.aspx?courseid=" + cid);
		o.addProperty("StudyNumber", String.valueOf(c.get("StudyCount").getAsInt()));
		// StudyCount goes out twice: as text in StudyNumber and as a number here.
		for (String k : new String[] { "CourseType", "Score", "StudyCount", "IsLastest", "IsRecommend", "IsTop", "ExamPremise", "SharingState" })
			o.addProperty(k, c.get(k).getAsInt());
		// TotalPlayLength adds every section, exam sections included. For CourseType 2 the size is
		// the sum of the section files (ScoHref); for other types it is the size of the course
		// ZipFile.
		int length = 0, size = 0;
		for (JsonObject sec : objects(c.getAsJsonArray("Sections"))) {
			length += sec.get("PlayLength").getAsInt();
			if (c.get("CourseType").getAsInt() == 2)
				size += fileSize(s, str(sec, "ScoHref"));
		}
		o.addProperty("TotalPlayLength", length);
		o.addProperty("CourseSize", c.get("CourseType").getAsInt() == 2 ? size : fileSize(s, str(c, "ZipFile")));
		o.addProperty("Progress", progress(s, mid, cid));
		o.addProperty("CommentAvgScore", avgScore(s, cid));
		for (String k : new String[] { "CanDownload", "CanPlay", "SupportMobile" })
			o.addProperty(k, c.get(k).getAsBoolean());
		o.addProperty("HasFavorite", favorite(s, mid, cid) != null);
		o.addProperty("IsPass", passed(s, mid, cid));
		JsonObject last = null;
		// The latest record by StudyTime wins. With equal times the first one found stays, because
		// the comparison is strict.
		for (JsonObject rec : records(s, mid, cid))
			if (last == null || str(rec, "StudyTime").compareTo(str(last, "StudyTime")) > 0)
				last = rec;
		o.addProperty("LastStudySectionID", last == null ? UUID_EMPTY : str(last, "SectionID"));
		return o;
	}

	static JsonArray sections(LearningServer s, JsonObject m, JsonObject c) {
		String cid = str(c, "CourseID"), mid = id(m);
		// ExamPremise 0 allows the exam at once, and 1 allows it after any progress. Any other
		// value needs full progress. For example, premise 2 with progress 60 gives false.
		int premise = c.get("ExamPremise").getAsInt(), progress = progress(s, mid, cid);
		boolean canTest = premise == 0 || (premise == 1 && progress > 0) || progress >= 100;
		List<JsonObject> secs = objects(c.getAsJsonArray("Sections"));
		// objects builds a new list, so this sort leaves the stored Sections array in its own
		// order.
		secs.sort(Comparator.comparingInt(x -> x.get("ScoNumber").getAsInt()));
		JsonArray a = new JsonArray();
		for (JsonObject sec : secs) {
			String sid = str(sec, "SectionID");
			JsonObject o = new JsonObject();
			o.addProperty("SectionID", sid);
			o.addProperty("ScoTitle", str(sec, "ScoTitle"));
			// ScoHref is made absolute only for CourseType 2, the same type whose section files
			// item counts toward CourseSize.
			o.addProperty("ScoHref", c.get("CourseType").getAsInt() == 2 ? abs(s, str(sec, "ScoHref")) : str(sec, "ScoHref"));
			o.addProperty("Zipfile", abs(s, str(sec, "Zipfile")));
			o.addProperty("ScoNumber", sec.get("ScoNumber").getAsInt());
			o.addProperty("PlayLength", sec.get("PlayLength").getAsInt());
			o.addProperty("SectionType", sec.get("SectionType").getAsInt());
			// Exam sections take their state from the exam result. RunStatus is "" when the exam
			// was never taken.
			if (sec.get("SectionType").getAsInt() == 2) {
				JsonObject res = ExamApi.result(s, mid, sid);
				boolean pass = res != null && res.get("PassStatus").getAsInt() == 1;
				o.addProperty("Progress", pass ? 100 : 0);
				o.addProperty("Score", res == null ? 0 : res.get("Score").getAsInt());
				o.addProperty("CanTest", canTest);
				o.addProperty("Location", 0);
				o.addProperty("RunStatus", res == null ? "" : pass ? "completed" : "incomplete");
				o.addProperty("IsPass", pass);
			} else {
				// Lesson sections take their state from the member's study record, or zeros and ""
				// when there is none.
				JsonObject rec = record(s, mid, cid, sid, false);
				o.addProperty("Progress", sectionProgress(sec, rec));
				o.addProperty("Score", 0);
				o.addProperty("CanTest", false);
				o.addProperty("Location", rec == null ? 0 : rec.get("Location").getAsInt());
				o.addProperty("RunStatus", rec == null ? "" : str(rec, "RunStatus"));
				o.addProperty("IsPass", sectionProgress(sec, rec) == 100);
			}
			a.add(o);
		}
		return a;
	}

	/** SectionStudyRecord: [{SectionID, RunTime (s), Location (s), RunStatus, IsComplete}]. */
	static JsonElement addStudyRecord(LearningServer s, Req r, JsonObject m) throws Fail {
		JsonObject c = course(s, m, r.str("CourseID"));
		JsonArray recs;
		try {
			// RuntimeException covers malformed JSON and also input that is not an array. An empty
			// string parses to JSON null, and getAsJsonArray then throws.
			recs = JsonParser.parseString(r.str("SectionStudyRecord")).getAsJsonArray();
		} catch (RuntimeException e) {
			throw new Fail(400, "学习记录格式错误");
		}
		for (JsonObject in : objects(recs)) {
			JsonObject sec = find(objects(c.getAsJsonArray("Sections")), "SectionID", str(in, "SectionID"));
			// Only lesson sections (type 1) accept study records; unknown sections and exam
			// sections give 404.
			if (sec == null || sec.get("SectionType").getAsInt() != 1)
				throw new Fail(404, "章节不存在");
			JsonObject rec = record(s, id(m), str(c, "CourseID"), str(sec, "SectionID"), true);
			// RunTime adds up across calls, and negative or missing deltas add nothing. For
			// example, 60 stored plus 30 sent gives 90.
			int run = rec.get("RunTime").getAsInt() + Math.max(0, in.has("RunTime") ? in.get("RunTime").getAsInt() : 0);
			rec.addProperty("RunTime", run);
			// Location is replaced only when it is sent.
			if (in.has("Location"))
				rec.addProperty("Location", in.get("Location").getAsInt());
			int len = sec.get("PlayLength").getAsInt();
			// Completion comes from RunStatus, IsComplete, or enough accumulated time. With
			// PlayLength 120 and run 130, done is true even without a status.
			boolean done = "completed".equals(str(in, "RunStatus")) || (in.has("IsComplete") && in.get("IsComplete").getAsBoolean())
					|| (len > 0 && run >= len);
			// A section already completed is never set back to incomplete by a later report that
			// is not done.
			if (done || !"completed".equals(str(rec, "RunStatus")))
				rec.addProperty("RunStatus", done ? "completed" : "incomplete");
			// Every entry refreshes StudyTime, which lastStudy and LastStudySectionID read.
			rec.addProperty("StudyTime", now());
		}
		return ok(true);
	}

	static List<JsonObject> records(LearningServer s, String memberId, String courseId) {
		// The member's records for one course, in stored order and holding the stored objects.
		return filter(objects(list(s, "SectionRecords")), x -> str(x, "MemberID").equals(memberId) && str(x, "CourseID").equals(courseId));
	}

	static JsonObject record(LearningServer s, String memberId, String courseId, String sectionId, boolean create) {
		JsonObject rec = find(records(s, memberId, courseId), "SectionID", sectionId);
		// With create set, a missing record is made with zero time and "incomplete", then appended
		// to the shared array, so later lookups return this same object.
		if (rec == null && create) {
			rec = new JsonObject();
			rec.addProperty("MemberID", memberId);
			rec.addProperty("CourseID", courseId);
			rec.addProperty("SectionID", sectionId);
			rec.addProperty("RunTime", 0);
			rec.addProperty("Location", 0);
			rec.addProperty("RunStatus", "incomplete");
			rec.addProperty("StudyTime", now());
			list(s, "SectionRecords").add(rec);
		}
		return rec;
	}

	static String lastStudy(LearningServer s, String memberId, String courseId) {
		// Gives "" when there are no records. Fixed-width timestamps make the text comparison
		// chronological.
		String t = "";
		for (JsonObject rec : records(s, memberId, courseId))
			if (str(rec, "StudyTime").compareTo(t) > 0)
				t = str(rec, "StudyTime");
		return t;
	}

	/** The course web player: records that the member studied the section and shows the course. */
	static LearningServer.Reply coursePage(LearningServer s, Req r) throws Fail {
		JsonObject m = r.member();
		// The page's customerid must equal the member's company, or the reply is 403.
		if (!str(m, "CustomerID").equals(r.str("customerid")))
			throw new Fail(403, "无权访问该课程");
		JsonObject c = course(s, m, r.str("courseid"));
		List<JsonObject> lessons = filter(objects(c.getAsJsonArray("Sections")), x -> x.get("SectionType").getAsInt() == 1);
		String sid = r.str("sectionid");
		// An empty sectionid or the none-ID picks the last studied section. If that is the none-ID
		// or not a lesson, the first lesson is used instead.
		if (sid.isEmpty() || sid.equals(UUID_EMPTY))
			sid = item(s, m, c).get("LastStudySectionID").getAsString();
		JsonObject sec = find(lessons, "SectionID", sid);
		// The 404 check reads the original parameter, so only an explicitly named unknown section
		// fails, not a fallback that found nothing.
		if (sec == null && !r.str("sectionid").isEmpty() && !r.str("sectionid").equals(UUID_EMPTY))
			throw new Fail(404, "章节不存在");
		if (sec == null && !lessons.isEmpty())
			sec = lessons.get(0);
		String body = "<p>" + esc(str(c, "Description")) + "</p>";
		if (sec != null) {
			// Opening the player marks the section completed, which gives it 100 progress at once.
			JsonObject rec = record(s, id(m), str(c, "CourseID"), str(sec, "SectionID"), true);
			rec.addProperty("RunStatus", "completed");
			rec.addProperty("StudyTime", now());
			body = "<h2>" + esc(str(sec, "ScoTitle")) + "</h2>" + body;
		}
		return LearningServer.Reply.html(html(str(c, "CourseName"), body));
	}

	// ---- comments ----

	static double avgScore(LearningServer s, String courseId) {
		List<JsonObject> cs = filter(objects(list(s, "Comments")), x -> str(x, "CourseID").equals(courseId));
		double sum = 0;
		for (JsonObject x : cs)
			sum += x.get("Score").getAsInt();
		// Rounds to one decimal. For example, scores 7, 8 and 8 give sum 23, 230 / 3 = 76.67,
		// rounded to 77, so the result is 7.7. No comments give 0.
		return cs.isEmpty() ? 0 : Math.round(sum * 10 / cs.size()) / 10.0;
	}

	static JsonObject comments(LearningServer s, JsonObject m, JsonObject c) {
		List<JsonObject> cs = filter(objects(list(s, "Comments")), x -> str(x, "CourseID").equals(str(c, "CourseID")));
		// Reversing first and then using a stable sort puts comments with the same AddTime
		// newest-added first.
		Collections.reverse(cs);
		cs.sort(Comparator.comparing((JsonObject x) -> str(x, "AddTime")).reversed());
		JsonArray a = new JsonArray();
		for (JsonObject x : cs) {
			// An author no longer found still gives an entry, with an empty name and header.
			JsonObject who = s.findMember(str(x, "MemberID"));
			JsonObject o = new JsonObject();
			o.addProperty("Score", x.get("Score").getAsInt());
			o.addProperty("Comment", str(x, "Comment"));
			o.addProperty("RealName", who == null ? "" : str(who, "RealName"));
			o.addProperty("AddTime", str(x, "AddTime"));
			o.addProperty("HeaderUrl", who == null ? "" : abs(s, str(who, "HeaderUrl")));
			a.add(o);
		}
		JsonObject o = new JsonObject();
		o.addProperty("HasComment", find(cs, "MemberID", id(m)) != null);
		o.addProperty("CommentAvgScore", avgScore(s, str(c, "CourseID")));
		o.add("Comment_Info", a);
		return o;
	}

	static JsonElement addComment(LearningServer s, Req r, JsonObject m) throws Fail {
		JsonObject c = course(s, m, r.str("CourseID"));
		String text = r.str("Comment").trim();
		// A missing Score defaults to -1 and is rejected with the rest. Valid scores run from 0 to
		// 10.
		int score = r.num("Score", -1);
		if (text.isEmpty() || score < 0 || score > 10)
			throw new Fail(400, "请填写评分和评论内容");
		// Text containing "error_msg" is refused with 400.
		if (text.contains("error_msg"))
			throw new Fail(400, "评论内容含有不允许的文字");
		// A member may comment on a course only once; a second try gives 409.
		if (find(filter(objects(list(s, "Comments")), x -> str(x, "CourseID").equals(str(c, "CourseID"))), "MemberID", id(m)) != null)
			throw new Fail(409, "您已评论过该课程");
		JsonObject x = new JsonObject();
		x.addProperty("CourseID", str(c, "CourseID"));
		x.addProperty("MemberID", id(m));
		x.addProperty("Score", score);
		x.addProperty("Comment", text);
		x.addProperty("AddTime", now());
		list(s, "Comments").add(x);
		return ok(true);
	}

	// ---- subscriptions ----

	static Set<String> subscriptions(LearningServer s, String memberId) {
		// The CatalogIDs the member subscribes to; duplicates collapse in the set.
		Set<String> ids = new HashSet<>();
		for (JsonObject x : own(s, "Subscriptions", memberId))
			ids.add(str(x, "CatalogID"));
		return ids;
	}

	/** CatalogIDList: [{"CatalogID":"…","Type":"1"|"2"}], 1 subscribe, 2 unsubscribe. */
	static JsonElement submitSubscribe(LearningServer s, Req r, JsonObject m) throws Fail {
		JsonArray items;
		try {
			// Parse failures, including input that is not an array, give 400.
			items = JsonParser.parseString(r.str("CatalogIDList")).getAsJsonArray();
		} catch (RuntimeException e) {
			throw new Fail(400, "订阅数据格式错误");
		}
		// Every ID is checked against the caller company's catalogs before anything changes, so
		// one bad ID leaves all subscriptions as they were.
		List<JsonObject> cats = catalogList(s, m, null);
		for (JsonObject in : objects(items))
			if (find(cats, "CatalogID", str(in, "CatalogID")) == null)
				throw new Fail(404, "分类不存在");
		Set<String> subs = subscriptions(s, id(m));
		for (JsonObject in : objects(items)) {
			String cat = str(in, "CatalogID");
			// subs is updated as entries are applied, so [{A,1},{A,1}] stores only one row. Type
			// "2" removes the row, and other Type values are ignored.
			if (str(in, "Type").equals("1") && !subs.contains(cat)) {
				JsonObject x = new JsonObject();
				x.addProperty("MemberID", id(m));
				x.addProperty("CatalogID", cat);
				list(s, "Subscriptions").add(x);
				subs.add(cat);
			} else if (str(in, "Type").equals("2")) {
				JsonObject x = find(own(s, "Subscriptions", id(m)), "CatalogID", cat);
				if (x != null)
					list(s, "Subscriptions").remove(x);
				subs.remove(cat);
			}
		}
		return ok(true);
	}

	// ---- favourites ----

	static JsonObject favorite(LearningServer s, String memberId, String courseId) {
		// Favourites are keyed by the course ID in KeyID, one per member and course.
		return find(own(s, "Favorites", memberId), "KeyID", courseId);
	}

	static JsonArray favoriteList(LearningServer s, Req r, JsonObject m) {
		String tag = r.str("TagID");
		List<JsonObject> list = filter(own(s, "Favorites", id(m)),
				f -> noFilter(tag) || f.getAsJsonArray("TagIDs").contains(new JsonPrimitive(tag)));
		// Reversing before the stable descending sort puts favourites with equal CreateDate
		// newest-added first.
		Collections.reverse(list);
		list.sort(Comparator.comparing((JsonObject f) -> str(f, "CreateDate")).reversed());
		return page(r, list, f -> {
			// The course is looked up among all companies' courses, not just the member's.
			JsonObject c = find(objects(list(s, "Courses")), "CourseID", str(f, "KeyID"));
			JsonObject course = item(s, m, c);
			JsonObject info = new JsonObject();
			info.addProperty("AddTime", str(course, "AddTime"));
			info.add("CommentAvgScore", course.get("CommentAvgScore"));
			for (String k : new String[] { "IsLastest", "IsRecommend", "Progress", "StudyCount", "SupportMobile" })
				info.add(k, course.get(k));
			JsonObject o = new JsonObject();
			for (String k : new String[] { "FavoriteID", "KeyID", "Title", "CreateDate" })
				o.addProperty(k, str(f, k));
			o.addProperty("Picture", str(course, "CoursePicture"));
			o.addProperty("FavoriteType", f.get("FavoriteType").getAsInt());
			o.add("Course_Info", info);
			return o;
		});
	}

	static JsonElement addFavorite(LearningServer s, Req r, JsonObject m) throws Fail {
		JsonObject c = course(s, m, r.str("KeyID"));
		// Adding again reuses the existing favourite, whose Title and FavoriteType stay as they
		// were; only a tag may be added.
		JsonObject f = favorite(s, id(m), str(c, "CourseID"));
		if (f == null) {
			f = new JsonObject();
			f.addProperty("FavoriteID", "fav-" + UUID.randomUUID());
			f.addProperty("MemberID", id(m));
			f.addProperty("KeyID", str(c, "CourseID"));
			f.addProperty("Title", r.str("Title").isEmpty() ? str(c, "CourseName") : r.str("Title"));
			f.addProperty("FavoriteType", r.num("FavoriteType", 1));
			f.addProperty("CreateDate", now());
			f.add("TagIDs", new JsonArray());
			list(s, "Favorites").add(f);
		}
		String name = r.str("TagName").trim();
		if (!name.isEmpty()) {
			// A TagName the member does not yet have creates a new tag. The tag ID is then added
			// to the favourite only if it is not already there.
			JsonObject t = find(own(s, "Tags", id(m)), "TagName", name);
			if (t == null) {
				t = new JsonObject();
				t.addProperty("TagID", "tag-" + UUID.randomUUID());
				t.addProperty("MemberID", id(m));
				t.addProperty("TagName", name);
				list(s, "Tags").add(t);
			}
			JsonPrimitive tid = new JsonPrimitive(str(t, "TagID"));
			if (!f.getAsJsonArray("TagIDs").contains(tid))
				f.getAsJsonArray("TagIDs").add(tid);
		}
		return ok(true);
	}

	// ---- documents ----

	static final String[][] FILE_TYPES = { {}, { "doc", "docx" }, { "xls", "xlsx" }, { "ppt", "pptx" }, { "pdf" },
			{ "jpg", "jpeg", "png", "gif", "bmp" }, { "zip", "rar" } };

	/**
	 * FILE_TYPES is indexed by the FileType parameter and lists the extensions of each group.
	 * Index 0 is empty, and 0 or any value outside the table applies no type filter.
	 */
	static JsonArray documentList(LearningServer s, Req r, JsonObject m) {
		List<JsonObject> list = filter(objects(list(s, "Documents")), d -> str(d, "CustomerID").equals(str(m, "CustomerID")));
		int type = r.num("FileType", 0);
		if (type > 0 && type < FILE_TYPES.length)
			list = filter(list, d -> Arrays.asList(FILE_TYPES[type]).contains(str(d, "FileType").toLowerCase()));
		if (!noFilter(r.str("CatalogID"))) {
			// Widens the catalog ID through DocumentCatalogs (ParentDocumentID to DocumentID) with
			// the same repeat-until-stable passes as subtree. Documents are then matched by their
			// DocumentID.
			Set<String> ids = new HashSet<>(Arrays.asList(r.str("CatalogID")));
			for (boolean grown = true; grown;) {
				grown = false;
				for (JsonObject c : objects(list(s, "DocumentCatalogs")))
					if (ids.contains(str(c, "ParentDocumentID")) && ids.add(str(c, "DocumentID")))
						grown = true;
			}
			list = filter(list, d -> ids.contains(str(d, "DocumentID")));
		}
		String kw = r.str("Keyword").trim();
		if (!kw.isEmpty())
			list = filter(list, d -> str(d, "Subject").contains(kw));
		Comparator<JsonObject> downloads = Comparator.comparingInt(d -> d.get("DownloadTimes").getAsInt());
		Comparator<JsonObject> time = Comparator.comparing(d -> str(d, "AddTime"));
		int order = r.num("OrderBy", 0);
		// OrderBy 1 sorts by downloads ascending, 2 by time ascending and 3 by time descending;
		// anything else, including the default 0, sorts by downloads descending.
		list.sort(order == 1 ? downloads : order == 2 ? time : order == 3 ? time.reversed() : downloads.reversed());
		return page(r, list, d -> {
			// Works on a copy, so removing CustomerID and DocumentID and rewriting the URLs leave
			// the stored document untouched. The size is read from the original relative FileUrl.
			JsonObject o = d.deepCopy();
			o.remove("CustomerID");
			o.remove("DocumentID");
			o.addProperty("FileSize", fileSize(s, str(d, "FileUrl")));
			o.addProperty("FileUrl", abs(s, str(d, "FileUrl")));
			o.addProperty("PreviewImage", abs(s, str(d, "PreviewImage")));
			return o;
		});
	}

	/**
	 * DOTALL and the lazy group let a value span lines and stop at the first closing tag.
	 */
	static final Pattern SOAP_KEY = Pattern.compile("<(key[123])>(.*?)</key[123]>", Pattern.DOTALL);

	/** GetString: key1 "code@@@@account@@@@password", key2 "Add_DocDownTime", key3 the document's FileID. */
	static LearningServer.Reply soap(LearningServer s, Req r) {
		// The reply is always 200 with result 0 or 1. Keys are found with a regex over the UTF-8
		// body, and a repeated key keeps its last value.
		String xml = new String(r.body, StandardCharsets.UTF_8);
		Map<String, String> keys = new HashMap<>();
		for (Matcher mt = SOAP_KEY.matcher(xml); mt.find();)
			keys.put(mt.group(1), mt.group(2).trim());
		String result = "0";
		// The -1 limit keeps trailing empty fields. "c@@@@u@@@@" gives three parts with an empty
		// password, where the default split would give two and fail the length check.
		String[] login = keys.getOrDefault("key1", "").split("@@@@", -1);
		JsonObject m = login.length == 3 ? memberByLogin(s, login[0], login[1], login[2]) : null;
		// Adds one download to every document with that FileID in the member's company; result
		// becomes "1" if any matched.
		if (m != null && "Add_DocDownTime".equals(keys.get("key2"))) {
			for (JsonObject d : objects(list(s, "Documents")))
				if (str(d, "FileID").equals(keys.get("key3")) && str(d, "CustomerID").equals(str(m, "CustomerID"))) {
					d.addProperty("DownloadTimes", d.get("DownloadTimes").getAsInt() + 1);
					result = "1";
				}
		}
		String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><GetStringResponse xmlns=\"http://tempuri.org/\"><GetStringResult>" + result
				+ "</GetStringResult></GetStringResponse></soap:Body></soap:Envelope>";
		return new LearningServer.Reply(200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	static JsonObject memberByLogin(LearningServer s, String code, String user, String pwd) {
		// Finds the company by CustomerCode in the "system" data, then a member of that company
		// with the same user name and password.
		JsonObject co = find(objects(s.data.get("system").getAsJsonArray("Customers")), "CustomerCode", code);
		if (co == null)
			return null;
		for (JsonObject m : objects(s.data.get("system").getAsJsonArray("Members")))
			if (str(m, "CustomerID").equals(str(co, "CustomerID")) && str(m, "UserName").equals(user) && str(m, "Password").equals(pwd))
				return m;
		return null;
	}

	// ---- helpers ----

	static JsonArray list(LearningServer s, String name) {
		// The arrays returned here are the shared state, so adding to or removing from them
		// changes what every later request sees.
		return s.data.get("course").getAsJsonArray(name);
	}

	static List<JsonObject> own(LearningServer s, String name, String memberId) {
		// The entries of the named array whose MemberID is the given member.
		return filter(objects(list(s, name)), x -> str(x, "MemberID").equals(memberId));
	}

	static List<JsonObject> objects(JsonArray a) {
		// Makes a new list of the same JsonObject references. Sorting it leaves the array alone,
		// but a changed object is changed in storage. An element that is not an object throws.
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : a)
			l.add(e.getAsJsonObject());
		return l;
	}

	static List<JsonObject> filter(List<JsonObject> l, Predicate<JsonObject> p) {
		// Keeps the matching items in their input order.
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : l)
			if (p.test(o))
				out.add(o);
		return out;
	}

	/** PageIndex (1-based) and PageSize of a sorted list. */
	static JsonArray page(Req r, List<JsonObject> l, UnaryOperator<JsonObject> f) {
		// PageSize 10 with PageIndex 3 gives items 20 to 29. Values below 1 count as 1, and a page
		// past the end gives an empty array. f runs only on the items of the page.
		int size = Math.max(1, r.num("PageSize", 10)), from = (Math.max(1, r.num("PageIndex", 1)) - 1) * size;
		JsonArray a = new JsonArray();
		for (int i = from; i < l.size() && i < from + size; i++)
			a.add(f.apply(l.get(i)));
		return a;
	}

	static boolean noFilter(String id) {
		// An empty ID or the none-ID both mean "no filter".
		return id.isEmpty() || id.equals(UUID_EMPTY);
	}

	static String id(JsonObject m) {
		return str(m, "MemberID");
	}

	static String abs(LearningServer s, String path) {
		// Empty paths and anything starting with "http" are returned as they are; any other path
		// gets s.url() in front.
		return path.isEmpty() || path.startsWith("http") ? path : s.url() + path;
	}

	static int fileSize(LearningServer s, String path) {
		// Paths are relative to dataDir/files. File.length gives 0 for a missing file.
		return (int) new File(new File(s.dataDir, "files"), path).length();
	}

	static String now() {
		// A new formatter is made on each call. The fixed-width output makes timestamps sort as
		// text in time order.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String esc(String t) {
		// "&" is replaced first, so the entities added by the later replacements are not escaped
		// twice. Quotes are left alone, so the output suits element text.
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String html(String title, String body) {
		// The title is escaped here, but the body is inserted as given; callers escape their own
		// parts with esc.
		return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
				+ "</h1>" + body + "</body></html>";
	}
}
