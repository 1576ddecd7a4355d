/*
 * Holds fixed lookup tables for a booking screen: district names, the origin stations offered
 * under each district, station and district code strings, and, for each origin station, the
 * districts and ordered stop lists it reaches. Every table sits in a private static field that
 * starts null and is filled in place by the first call that needs it. A caller typically takes a
 * district index, reads an origin name through getStationGroup or getStationName, then passes that
 * name to getStationCode, getStationDistricts and getStationRoutes, and picks one stop with
 * getRouteStation. Names are the join key between all tables, so a name must match character for
 * character in each table where it is looked up.
 */
package app.booking.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Declared abstract with only static members, so it is never instantiated and all use goes through
 * the static methods, which share one copy of each table for the whole class loader.
 */
public abstract class StationDirectory {

	/**
	 * Five district names, filled by getDistricts; their positions match the five inner lists of
	 * stationGroups and the codes "01" to "05" in districtCodes.
	 */
	private static ArrayList districts = null;

	/**
	 * List of five lists of origin station names, one per district, filled by getStationGroups;
	 * the outer index is the same index used for districts.
	 */
	private static ArrayList stationGroups = null;

	/**
	 * District name to two-digit code string, filled by getDistrictCode; it holds more names than
	 * districts does, because initStationDistricts uses a second set of district spellings that
	 * must also resolve.
	 */
	private static HashMap districtCodes = null;

	/**
	 * Station name to six-digit code string, filled by getStationCode; it also covers route stop
	 * names that never appear as origins, and some different names map to the same code.
	 */
	private static HashMap stationCodes = null;

	/**
	 * Origin station name to its list of destination district names, filled by
	 * initStationDistricts; it has the same 57 keys as stationRoutes, and for each key the two
	 * lists have equal length.
	 */
	private static HashMap stationDistricts = null;

	/**
	 * Build guard tested at the start of initStationRoutes; stationRoutes itself is not what that
	 * method checks.
	 */
	private static ArrayList routeLoaded = null;

	/**
	 * Origin station name to a list of routes, each route an ordered list of stop names; position
	 * i of a station's route list lines up with position i of its district list in
	 * stationDistricts.
	 */
	private static HashMap stationRoutes = null;

	public static ArrayList getStationDistricts(String stationName) {
		// stationDistricts starts null, so the build must run before the lookup below or the first
		// call would throw a NullPointerException.
		initStationDistricts();
		// An unknown name, or null, gives null rather than an empty list. A known name gives the
		// table's own list, so a caller that changes it changes what every later caller sees.
		ArrayList districtList = (ArrayList) stationDistricts.get(stationName);
		return districtList;
	}

	public static ArrayList getStationRoutes(String stationName) {
		// Builds the route map before reading it; stationRoutes starts null, so reading first
		// would throw on the very first call.
		initStationRoutes();
		// Also builds the district table, so both tables for the same origin are ready after this
		// call; the two maps are filled from the same key set.
		initStationDistricts();
		// Null for a name that is not an origin key, for example a stop such as "石岡站" that appears
		// only inside route lists.
		ArrayList stations = (ArrayList) stationRoutes.get(stationName);
		return stations;
	}

	public static String getRouteStation(String stationName, int routeNumber, int stationIdx) {
		// A null name returns null at once, before any table is built or read.
		if (null == stationName)
			return null;
		// For a non-null name that is not an origin key this is null, and the chained get on the
		// next line then throws a NullPointerException instead of returning null.
		ArrayList stations = getStationRoutes(stationName);
		// Both indexes are zero-based: getRouteStation("中和站", 1, 4) takes the second route of
		// "中和站", whose stops run "高雄車站", "中華站", "捷運苓雅運動園區", "屏東轉運站", "屏東九如國小", and returns index
		// 4, "屏東九如國小". An index past either list's end throws IndexOutOfBoundsException.
		return (String) ((ArrayList) stations.get(routeNumber)).get(stationIdx);
	}

	public static ArrayList getDistricts() {
		// Built once on first call and reused afterwards; the same list object is returned every
		// time.
		if (null == districts) {
			districts = new ArrayList();
			// Order matters: index i here is group i in getStationGroups, and getDistrictCode
			// gives "0" followed by i+1 for each of these five names, so "南高屏區" at index 4
			// resolves to "05".
			districts.add("台北桃園區");
			districts.add("台中區");
			districts.add("彰化南投區");
			districts.add("雲林嘉義區");
			districts.add("南高屏區");
		}
		return districts;
	}

	public static ArrayList getStationGroup(int idx) {
		// Goes through getStationGroups so the groups are built on first use even if no other
		// method ran yet.
		ArrayList stations = getStationGroups();
		// Valid idx is 0 to 4; getStationGroup(2) returns the six-station list beginning "彰化站",
		// and idx 5 or a negative value throws IndexOutOfBoundsException.
		return (ArrayList) stations.get(idx);
	}

	public static ArrayList getStationGroups() {
		// Same field as the unqualified stationGroups below; the qualified form changes nothing.
		// The lists are built only while the field is null.
		if (null == StationDirectory.stationGroups) {
			stationGroups = new ArrayList();
			// Group 0, paired with "台北桃園區"; ten origins, each also a key in stationDistricts and
			// stationRoutes.
			ArrayList norths = new ArrayList();
			norths.add("台北轉運站");
			norths.add("市府轉運站");
			norths.add("景美站");
			norths.add("新店站");
			norths.add("三峽站");
			norths.add("重陽站");
			norths.add("桃園長庚轉運站");
			norths.add("經國轉運站");
			norths.add("板橋站");
			norths.add("中和站");
			// Group 1, paired with "台中區"; eight origins.
			ArrayList middles = new ArrayList();
			middles.add("東勢站");
			middles.add("豐原站");
			middles.add("中山站");
			middles.add("台中車站");
			middles.add("朝馬站");
			middles.add("水湳站");
			middles.add("中港轉運站");
			middles.add("烏日客運南站");
			// Group 2, paired with "彰化南投區"; six origins. The spelling "彰化交流道" here is the one the
			// origin maps use as a key, while route lists use "彰化交流道站".
			ArrayList changhuas = new ArrayList();
			changhuas.add("彰化站");
			changhuas.add("彰化交流道");
			changhuas.add("員林轉運站");
			changhuas.add("溪湖站");
			changhuas.add("二林站");
			changhuas.add("鹿港站");
			// Group 3, paired with "雲林嘉義區"; fifteen origins. The digits and suffixes inside some
			// names are part of the key text and must be passed exactly as written.
			ArrayList yunjias = new ArrayList();
			yunjias.add("北港站");
			yunjias.add("虎尾科技大學");
			yunjias.add("西螺站");
			// The trailing space is part of this name, and the code, district and route tables all
			// use the same spaced key, so a trimmed version of the name finds nothing in any of
			// them.
			yunjias.add("嘉義市轉運中心 ");
			yunjias.add("嘉義北港路站");
			yunjias.add("大林站");
			yunjias.add("斗六火車站7000直達");
			yunjias.add("正心中學7000直達");
			yunjias.add("莿桐7000直達");
			yunjias.add("斗南站7005西螺轉乘");
			yunjias.add("民雄站7005西螺轉乘");
			yunjias.add("中正大學7005西螺轉乘");
			yunjias.add("慈濟醫院7005西螺轉乘");
			yunjias.add("大林站7005西螺轉乘");
			yunjias.add("斗南二站7005西螺轉乘");
			// Group 4, paired with "南高屏區"; twelve origins.
			ArrayList souths = new ArrayList();
			souths.add("臺南轉運站");
			souths.add("永康臨時轉運站");
			souths.add("仁德站");
			souths.add("新營站");
			souths.add("麻豆站");
			souths.add("建國站");
			souths.add("中華站");
			souths.add("中正站");
			souths.add("岡山站");
			souths.add("楠梓站");
			souths.add("屏東轉運站");
			souths.add("麟洛站");
			// The order of these five adds fixes the group index; reordering them would make every
			// district index chosen by callers point at a different group.
			stationGroups.add(norths);
			stationGroups.add(middles);
			stationGroups.add(changhuas);
			stationGroups.add(yunjias);
			stationGroups.add(souths);
		}
		return stationGroups;
	}

	public static String getStationName(int district, int index) {
		// Builds the groups if needed through getStationGroup, then picks one name inside the
		// chosen group.
		ArrayList districtStations = getStationGroup(district);
		// getStationName(1, 3) selects group 1, whose entries run "東勢站", "豐原站", "中山站", "台中車站", and
		// returns "台中車站"; passing that to getStationCode gives "009002".
		return (String) districtStations.get(index);
	}

	public static String getStationCode(String stationName) {
		// Filled once on the first lookup; later calls go straight to the get at the end.
		if (null == stationCodes) {
			stationCodes = new HashMap();
			// Codes are kept as strings so their leading zeros survive; turning them into numbers
			// would change "046002" into 46002.
			stationCodes.put("台北轉運站", "046002");
			stationCodes.put("市府轉運站", "002008");
			stationCodes.put("景美站", "002003");
			stationCodes.put("新店站", "002005");
			stationCodes.put("三峽站", "002006");
			stationCodes.put("重陽站", "001008");
			stationCodes.put("桃園長庚轉運站", "001006");
			stationCodes.put("經國轉運站", "001007");
			stationCodes.put("板橋站", "001013");
			stationCodes.put("中和站", "001014");
			// These three names and "中壢站", the two airport terminal names and "科技生活館站(竹科站)" are in
			// no origin group, but they appear as route stops or as map keys, so they still need
			// codes.
			stationCodes.put("礁溪代售處", "037002");
			stationCodes.put("宜蘭代售處", "037003");
			stationCodes.put("羅東站", "037004");
			stationCodes.put("中壢站", "003003");
			stationCodes.put("機場一期航廈", "005002");
			stationCodes.put("機場二期航廈", "005003");
			stationCodes.put("科技生活館站(竹科站)", "006003");
			stationCodes.put("豐原站", "008005");
			stationCodes.put("東勢站", "008002");
			stationCodes.put("台中車站", "009002");
			stationCodes.put("中山站", "009006");
			stationCodes.put("水湳站", "010002");
			stationCodes.put("朝馬站", "012004");
			stationCodes.put("中港轉運站", "014001");
			stationCodes.put("烏日客運南站", "009008");
			stationCodes.put("彰化交流道", "013005");
			stationCodes.put("彰化站", "013002");
			stationCodes.put("員林轉運站", "018002");
			stationCodes.put("溪湖站", "015016");
			stationCodes.put("二林站", "015017");
			stationCodes.put("北港站", "019002");
			stationCodes.put("虎尾科技大學", "022002");
			stationCodes.put("西螺站", "026002");
			stationCodes.put("嘉義市轉運中心 ", "025002");
			stationCodes.put("嘉義北港路站", "025003");
			stationCodes.put("大林站", "027010");
			stationCodes.put("斗六火車站7000直達", "026012");
			stationCodes.put("正心中學7000直達", "026011");
			stationCodes.put("莿桐7000直達", "026010");
			stationCodes.put("斗南站7005西螺轉乘", "022013");
			stationCodes.put("民雄站7005西螺轉乘", "025008");
			stationCodes.put("中正大學7005西螺轉乘", "025007");
			stationCodes.put("慈濟醫院7005西螺轉乘", "025006");
			stationCodes.put("大林站7005西螺轉乘", "025005");
			stationCodes.put("斗南二站7005西螺轉乘", "022011");
			stationCodes.put("臺南轉運站", "030002");
			stationCodes.put("永康臨時轉運站", "030005");
			stationCodes.put("新營站", "028002");
			stationCodes.put("麻豆站", "029002");
			stationCodes.put("仁德站", "030007");
			stationCodes.put("中華站", "032002");
			stationCodes.put("建國站", "032003");
			stationCodes.put("中正站", "032005");
			stationCodes.put("楠梓站", "032008");
			stationCodes.put("岡山站", "032007");
			stationCodes.put("屏東轉運站", "035003");
			stationCodes.put("麟洛站", "035002");
			// From here on most entries are stops that appear only inside route lists, so a code
			// can be found for any stop a caller gets back from getRouteStation, not only for
			// origins.
			stationCodes.put("石岡站", "008003");
			stationCodes.put("中清站", "010003");
			stationCodes.put("曉明女中", "010004");
			stationCodes.put("麗寶樂園", "041009");
			// Shares "009006" with "中山站"; likewise "朝馬(台中商旅)" below and "朝馬站" both give "012004",
			// so a code cannot be mapped back to a single name.
			stationCodes.put("民權路口站", "009006");
			stationCodes.put("朝馬(台中商旅)", "012004");
			stationCodes.put("烏日客運南站", "009008");
			stationCodes.put("中庄子站", "013006");
			stationCodes.put("員林交流道", "018003");
			stationCodes.put("鹿港站", "016002");
			// Gives the same "013005" as "彰化交流道" above, so the origin spelling and the route stop
			// spelling both resolve.
			stationCodes.put("彰化交流道站", "013005");
			stationCodes.put("大城站", "015003");
			stationCodes.put("西港站", "015002");
			stationCodes.put("草屯站", "017013");
			stationCodes.put("南投站", "017012");
			stationCodes.put("竹山站", "017002");
			stationCodes.put("山腳站", "017003");
			stationCodes.put("萬興站", "015006");
			stationCodes.put("挖仔站", "015008");
			stationCodes.put("九塊厝站", "015010");
			stationCodes.put("竹塘站", "015011");
			stationCodes.put("埤頭站", "015012");
			stationCodes.put("路口厝站", "015013");
			stationCodes.put("王功站", "016005");
			stationCodes.put("芳苑站", "016007");
			stationCodes.put("社頭", "049006");
			stationCodes.put("濁水站", "017005");
			stationCodes.put("二水", "049003");
			stationCodes.put("草湖站", "015007");
			stationCodes.put("福興站", "016003");
			stationCodes.put("田中", "049005");
			stationCodes.put("土庫站", "022003");
			stationCodes.put("元長站", "022005");
			stationCodes.put("水林站", "022006");
			stationCodes.put("下崙站", "022007");
			stationCodes.put("口湖站", "022008");
			stationCodes.put("褒忠站", "021007");
			stationCodes.put("四湖站", "021005");
			stationCodes.put("東勢厝站", "021006");
			stationCodes.put("台西站", "021013");
			stationCodes.put("三條崙站", "021010");
			stationCodes.put("箔子寮站", "021011");
			stationCodes.put("二崙站", "020002");
			stationCodes.put("崙背站", "020003");
			stationCodes.put("麥寮站", "020007");
			stationCodes.put("崙豐站", "020008");
			stationCodes.put("林厝寮", "020009");
			stationCodes.put("飛沙站", "021003");
			stationCodes.put("馬光站", "021008");
			stationCodes.put("大屯站", "021009");
			stationCodes.put("五條港", "021012");
			// The leading asterisk is part of each of these keys; the route lists use the same
			// asterisked text, so stripping it makes the lookup return null.
			stationCodes.put("*高雄四湖", "036008");
			stationCodes.put("*高雄牛桃灣", "036003");
			stationCodes.put("*高雄三條崙", "036011");
			stationCodes.put("*高雄口湖", "036006");
			stationCodes.put("嘉義北港路站", "025003");
			stationCodes.put("布袋站", "027002");
			stationCodes.put("新厝站", "027003");
			stationCodes.put("朴子站", "027007");
			stationCodes.put("東石站", "027005");
			stationCodes.put("過溝站", "027006");
			stationCodes.put("太保站", "027008");
			stationCodes.put("栗子崙站", "027009");
			stationCodes.put("港漧", "027012");
			stationCodes.put("嘉義縣府站", "027013");
			stationCodes.put("臺南轉運站", "030002");
			stationCodes.put("永康臨時轉運站", "030005");
			stationCodes.put("六甲頂", "030003");
			stationCodes.put("新營站", "028002");
			stationCodes.put("麻豆站", "029002");
			stationCodes.put("仁德站", "030007");
			stationCodes.put("佳里站", "031002");
			stationCodes.put("學甲站", "031003");
			stationCodes.put("鹽水站", "031005");
			stationCodes.put("漚汪站", "031006");
			stationCodes.put("苓子寮站", "031007");
			stationCodes.put("新港站", "023002");
			stationCodes.put("*月眉潭站", "023003");
			stationCodes.put("*南新", "023005");
			// Shares "032003" with "建國站", and "捷運苓雅運動園區" below shares "032005" with "中正站".
			stationCodes.put("高雄車站", "032003");
			stationCodes.put("捷運苓雅運動園區", "032005");
			stationCodes.put("九如交流道", "032010");
			stationCodes.put("後庄站", "035006");
			stationCodes.put("屏東九如國小", "035007");
		}
		// Null for a name with no entry, including any spelling variant not listed above.
		return (String) stationCodes.get(stationName);
	}

	public static String getDistrictCode(String district) {
		// Built once on first call; keys cover both the five names from getDistricts and the
		// shorter names used in initStationDistricts.
		if (null == districtCodes) {
			districtCodes = new HashMap();
			// "高屏區" gives "06", which differs from "南高屏區" at "05", so the district spelling a
			// caller passes decides which code it receives.
			districtCodes.put("高屏區", "06");
			districtCodes.put("彰化南投區", "03");
			districtCodes.put("南高屏區", "05");
			// "雲林區" and "雲林嘉義區" both give "04", and "嘉南區" and "南高屏區" both give "05", so either
			// spelling of those districts resolves.
			districtCodes.put("雲林區", "04");
			districtCodes.put("台北桃園區", "01");
			districtCodes.put("台中區", "02");
			districtCodes.put("雲林嘉義區", "04");
			districtCodes.put("嘉南區", "05");
		}
		// Null for any other name, for example a district string with extra spaces.
		return (String) districtCodes.get(district);
	}

	public static void initStationDistricts() {
		// Public and guarded by the null check, so calling it directly or many times builds the
		// map only once; getStationDistricts and getStationRoutes both call it first.
		if (null == stationDistricts) {
			stationDistricts = new HashMap();
			// Five districts; position i pairs with route i of "重陽站" in initStationRoutes, so
			// index 2, "雲林區", goes with the route list that starts "北港站".
			ArrayList chongyangDistricts = new ArrayList();
			chongyangDistricts.add("台中區");
			chongyangDistricts.add("彰化南投區");
			chongyangDistricts.add("雲林區");
			chongyangDistricts.add("嘉南區");
			chongyangDistricts.add("高屏區");
			// Single-district lists such as this one pair with a single route, at index 0, in the
			// route map.
			ArrayList erlinDistricts = new ArrayList();
			erlinDistricts.add("台北桃園區");
			ArrayList zhongliDistricts = new ArrayList();
			zhongliDistricts.add("嘉南區");
			ArrayList zhongheDistricts = new ArrayList();
			zhongheDistricts.add("台中區");
			zhongheDistricts.add("高屏區");
			ArrayList fengyuanDistricts = new ArrayList();
			fengyuanDistricts.add("台北桃園區");
			ArrayList xindianDistricts = new ArrayList();
			xindianDistricts.add("台中區");
			xindianDistricts.add("嘉南區");
			ArrayList zhongshanDistricts = new ArrayList();
			zhongshanDistricts.add("台北桃園區");
			zhongshanDistricts.add("嘉南區");
			ArrayList chiayiCityDistricts = new ArrayList();
			chiayiCityDistricts.add("台北桃園區");
			chiayiCityDistricts.add("台中區");
			ArrayList jingguoDistricts = new ArrayList();
			jingguoDistricts.add("嘉南區");
			jingguoDistricts.add("高屏區");
			ArrayList cityHallDistricts = new ArrayList();
			cityHallDistricts.add("台中區");
			cityHallDistricts.add("嘉南區");
			ArrayList changhuaInterchangeDistricts = new ArrayList();
			changhuaInterchangeDistricts.add("台北桃園區");
			changhuaInterchangeDistricts.add("高屏區");
			// Three districts paired in order with the three routes of "台中車站": stops from "台北轉運站",
			// from "臺南轉運站", and from "高雄車站".
			ArrayList taichungStationDistricts = new ArrayList();
			taichungStationDistricts.add("台北桃園區");
			taichungStationDistricts.add("嘉南區");
			taichungStationDistricts.add("高屏區");
			ArrayList sanxiaDistricts = new ArrayList();
			sanxiaDistricts.add("台中區");
			sanxiaDistricts.add("嘉南區");
			ArrayList banqiaoDistricts = new ArrayList();
			banqiaoDistricts.add("台中區");
			banqiaoDistricts.add("高屏區");
			ArrayList zhonghuaDistricts = new ArrayList();
			zhonghuaDistricts.add("台北桃園區");
			zhonghuaDistricts.add("台中區");
			zhonghuaDistricts.add("彰化南投區");
			zhonghuaDistricts.add("雲林區");
			zhonghuaDistricts.add("嘉南區");
			ArrayList chaomaDistricts = new ArrayList();
			chaomaDistricts.add("台北桃園區");
			chaomaDistricts.add("嘉南區");
			ArrayList jingmeiDistricts = new ArrayList();
			jingmeiDistricts.add("台中區");
			jingmeiDistricts.add("嘉南區");
			ArrayList xihuDistricts = new ArrayList();
			xihuDistricts.add("台北桃園區");
			ArrayList gangshanDistricts = new ArrayList();
			gangshanDistricts.add("台北桃園區");
			gangshanDistricts.add("台中區");
			gangshanDistricts.add("彰化南投區");
			gangshanDistricts.add("雲林區");
			gangshanDistricts.add("嘉南區");
			ArrayList xinyingDistricts = new ArrayList();
			xinyingDistricts.add("台北桃園區");
			xinyingDistricts.add("台中區");
			ArrayList huweiDistricts = new ArrayList();
			huweiDistricts.add("台北桃園區");
			ArrayList xiluoDistricts = new ArrayList();
			xiluoDistricts.add("台北桃園區");
			ArrayList zhongzhengDistricts = new ArrayList();
			zhongzhengDistricts.add("台北桃園區");
			zhongzhengDistricts.add("台中區");
			zhongzhengDistricts.add("彰化南投區");
			zhongzhengDistricts.add("雲林區");
			zhongzhengDistricts.add("嘉南區");
			ArrayList rendeDistricts = new ArrayList();
			rendeDistricts.add("台北桃園區");
			rendeDistricts.add("台中區");
			rendeDistricts.add("嘉南區");
			// The longest list, six districts; "台北轉運站" also has six routes, and index 0 here,
			// "台北桃園區", pairs with a route holding only "科技生活館站(竹科站)".
			ArrayList taipeiTerminalDistricts = new ArrayList();
			taipeiTerminalDistricts.add("台北桃園區");
			taipeiTerminalDistricts.add("台中區");
			taipeiTerminalDistricts.add("彰化南投區");
			taipeiTerminalDistricts.add("雲林區");
			taipeiTerminalDistricts.add("嘉南區");
			taipeiTerminalDistricts.add("高屏區");
			ArrayList yuanlinDistricts = new ArrayList();
			yuanlinDistricts.add("台北桃園區");
			ArrayList nanziDistricts = new ArrayList();
			nanziDistricts.add("台北桃園區");
			nanziDistricts.add("台中區");
			nanziDistricts.add("彰化南投區");
			nanziDistricts.add("雲林區");
			nanziDistricts.add("嘉南區");
			ArrayList beigangDistricts = new ArrayList();
			beigangDistricts.add("台北桃園區");
			beigangDistricts.add("嘉南區");
			beigangDistricts.add("高屏區");
			ArrayList jianguoDistricts = new ArrayList();
			jianguoDistricts.add("台北桃園區");
			jianguoDistricts.add("台中區");
			jianguoDistricts.add("彰化南投區");
			jianguoDistricts.add("雲林區");
			jianguoDistricts.add("嘉南區");
			ArrayList yongkangDistricts = new ArrayList();
			yongkangDistricts.add("台北桃園區");
			yongkangDistricts.add("台中區");
			ArrayList changgungDistricts = new ArrayList();
			changgungDistricts.add("台中區");
			changgungDistricts.add("彰化南投區");
			changgungDistricts.add("雲林區");
			changgungDistricts.add("嘉南區");
			ArrayList beigangRoadDistricts = new ArrayList();
			beigangRoadDistricts.add("台北桃園區");
			beigangRoadDistricts.add("台中區");
			ArrayList dongshiDistricts = new ArrayList();
			dongshiDistricts.add("台北桃園區");
			ArrayList dalinDistricts = new ArrayList();
			dalinDistricts.add("台北桃園區");
			ArrayList linluoDistricts = new ArrayList();
			linluoDistricts.add("台北桃園區");
			linluoDistricts.add("台中區");
			ArrayList tainanDistricts = new ArrayList();
			tainanDistricts.add("台北桃園區");
			tainanDistricts.add("台中區");
			// Skips "彰化南投區", so index 2 here is "雲林區", and route 2 of "麻豆站" is the single stop
			// "北港站".
			ArrayList madouDistricts = new ArrayList();
			madouDistricts.add("台北桃園區");
			madouDistricts.add("台中區");
			madouDistricts.add("雲林區");
			madouDistricts.add("嘉南區");
			madouDistricts.add("高屏區");
			ArrayList shuinanDistricts = new ArrayList();
			shuinanDistricts.add("台北桃園區");
			ArrayList changhuaDistricts = new ArrayList();
			changhuaDistricts.add("台北桃園區");
			ArrayList pingtungDistricts = new ArrayList();
			pingtungDistricts.add("台北桃園區");
			pingtungDistricts.add("台中區");
			ArrayList zhonggangDistricts = new ArrayList();
			zhonggangDistricts.add("台北桃園區");
			zhonggangDistricts.add("嘉南區");
			zhonggangDistricts.add("高屏區");
			ArrayList airport1Districts = new ArrayList();
			airport1Districts.add("台北桃園區");
			airport1Districts.add("台中區");
			ArrayList airport2Districts = new ArrayList();
			airport2Districts.add("台北桃園區");
			airport2Districts.add("台中區");
			ArrayList jiaoxiDistricts = new ArrayList();
			jiaoxiDistricts.add("台北桃園區");
			ArrayList yilanDistricts = new ArrayList();
			yilanDistricts.add("台北桃園區");
			ArrayList luodongDistricts = new ArrayList();
			luodongDistricts.add("台北桃園區");
			// One district, "高屏區", paired with the one Kaohsiung-area route of "烏日客運南站".
			ArrayList wuriDistricts = new ArrayList();
			wuriDistricts.add("高屏區");
			// A single list object used for all ten keys at the end of this method; a change made
			// through any one of those keys shows up under all of them.
			ArrayList sharedDistricts = new ArrayList();
			sharedDistricts.add("台北桃園區");
			// The keys put here are the same 57 names, in the same order, as in initStationRoutes,
			// so every origin with districts also has routes.
			stationDistricts.put("重陽站", chongyangDistricts);
			stationDistricts.put("二林站", erlinDistricts);
			stationDistricts.put("中壢站", zhongliDistricts);
			stationDistricts.put("中和站", zhongheDistricts);
			stationDistricts.put("豐原站", fengyuanDistricts);
			stationDistricts.put("新店站", xindianDistricts);
			stationDistricts.put("中山站", zhongshanDistricts);
			// Key carries the trailing space used in the origin group and in the code table.
			stationDistricts.put("嘉義市轉運中心 ", chiayiCityDistricts);
			stationDistricts.put("經國轉運站", jingguoDistricts);
			stationDistricts.put("市府轉運站", cityHallDistricts);
			// Keyed by "彰化交流道", the spelling used in the origin group, not the "彰化交流道站" spelling
			// found in route lists.
			stationDistricts.put("彰化交流道", changhuaInterchangeDistricts);
			stationDistricts.put("台中車站", taichungStationDistricts);
			stationDistricts.put("三峽站", sanxiaDistricts);
			stationDistricts.put("板橋站", banqiaoDistricts);
			stationDistricts.put("中華站", zhonghuaDistricts);
			stationDistricts.put("朝馬站", chaomaDistricts);
			stationDistricts.put("景美站", jingmeiDistricts);
			stationDistricts.put("溪湖站", xihuDistricts);
			stationDistricts.put("岡山站", gangshanDistricts);
			stationDistricts.put("新營站", xinyingDistricts);
			stationDistricts.put("虎尾科技大學", huweiDistricts);
			stationDistricts.put("西螺站", xiluoDistricts);
			stationDistricts.put("中正站", zhongzhengDistricts);
			stationDistricts.put("仁德站", rendeDistricts);
			stationDistricts.put("台北轉運站", taipeiTerminalDistricts);
			stationDistricts.put("員林轉運站", yuanlinDistricts);
			stationDistricts.put("楠梓站", nanziDistricts);
			stationDistricts.put("北港站", beigangDistricts);
			stationDistricts.put("建國站", jianguoDistricts);
			stationDistricts.put("永康臨時轉運站", yongkangDistricts);
			stationDistricts.put("桃園長庚轉運站", changgungDistricts);
			stationDistricts.put("嘉義北港路站", beigangRoadDistricts);
			stationDistricts.put("東勢站", dongshiDistricts);
			stationDistricts.put("大林站", dalinDistricts);
			stationDistricts.put("麟洛站", linluoDistricts);
			stationDistricts.put("臺南轉運站", tainanDistricts);
			stationDistricts.put("麻豆站", madouDistricts);
			stationDistricts.put("水湳站", shuinanDistricts);
			stationDistricts.put("彰化站", changhuaDistricts);
			stationDistricts.put("屏東轉運站", pingtungDistricts);
			stationDistricts.put("中港轉運站", zhonggangDistricts);
			stationDistricts.put("機場一期航廈", airport1Districts);
			stationDistricts.put("機場二期航廈", airport2Districts);
			stationDistricts.put("礁溪代售處", jiaoxiDistricts);
			stationDistricts.put("宜蘭代售處", yilanDistricts);
			stationDistricts.put("羅東站", luodongDistricts);
			stationDistricts.put("烏日客運南站", wuriDistricts);
			// From here to the end, ten keys point to sharedDistricts, so each of them reports
			// only "台北桃園區".
			stationDistricts.put("斗六火車站7000直達", sharedDistricts);
			stationDistricts.put("正心中學7000直達", sharedDistricts);
			stationDistricts.put("莿桐7000直達", sharedDistricts);
			stationDistricts.put("斗南站7005西螺轉乘", sharedDistricts);
			stationDistricts.put("民雄站7005西螺轉乘", sharedDistricts);
			stationDistricts.put("中正大學7005西螺轉乘", sharedDistricts);
			stationDistricts.put("慈濟醫院7005西螺轉乘", sharedDistricts);
			stationDistricts.put("大林站7005西螺轉乘", sharedDistricts);
			stationDistricts.put("斗南二站7005西螺轉乘", sharedDistricts);
			stationDistricts.put("鹿港站", sharedDistricts);
		}
	}

	// routeLoaded is never assigned, so the route table is rebuilt on every call.
	public static void initStationRoutes() {
		// Builds stationRoutes: each origin key gets a list of routes, and each route is an
		// ordered list of stop names whose index is the third argument of getRouteStation.
		if (null == routeLoaded) {
			stationRoutes = new HashMap();
			// Five routes for "重陽站", added in the order route 1 to route 5 below, which fixes
			// routeNumber 0 to 4.
			ArrayList chongyangRoutes = new ArrayList();
			ArrayList chongyangRoute1 = new ArrayList();
			chongyangRoute1.add("東勢站");
			chongyangRoute1.add("石岡站");
			chongyangRoute1.add("豐原站");
			chongyangRoute1.add("中清站");
			chongyangRoute1.add("台中車站");
			chongyangRoute1.add("水湳站");
			chongyangRoute1.add("曉明女中");
			chongyangRoute1.add("麗寶樂園");
			ArrayList chongyangRoute2 = new ArrayList();
			chongyangRoute2.add("彰化站");
			chongyangRoute2.add("彰化交流道站");
			chongyangRoute2.add("員林轉運站");
			chongyangRoute2.add("南投站");
			chongyangRoute2.add("草屯站");
			chongyangRoute2.add("溪湖站");
			chongyangRoute2.add("二林站");
			chongyangRoute2.add("西港站");
			chongyangRoute2.add("大城站");
			chongyangRoute2.add("萬興站");
			chongyangRoute2.add("挖仔站");
			chongyangRoute2.add("九塊厝站");
			chongyangRoute2.add("竹塘站");
			chongyangRoute2.add("埤頭站");
			chongyangRoute2.add("路口厝站");
			chongyangRoute2.add("芳苑站");
			chongyangRoute2.add("鹿港站");
			chongyangRoute2.add("竹山站");
			chongyangRoute2.add("社頭");
			chongyangRoute2.add("草湖站");
			chongyangRoute2.add("二水");
			chongyangRoute2.add("員林交流道");
			chongyangRoute2.add("山腳站");
			chongyangRoute2.add("田中");
			chongyangRoute2.add("濁水站");
			ArrayList chongyangRoute3 = new ArrayList();
			chongyangRoute3.add("北港站");
			chongyangRoute3.add("虎尾科技大學");
			chongyangRoute3.add("西螺站");
			chongyangRoute3.add("二崙站");
			chongyangRoute3.add("麥寮站");
			chongyangRoute3.add("飛沙站");
			chongyangRoute3.add("四湖站");
			chongyangRoute3.add("東勢厝站");
			chongyangRoute3.add("褒忠站");
			chongyangRoute3.add("三條崙站");
			chongyangRoute3.add("台西站");
			chongyangRoute3.add("箔子寮站");
			chongyangRoute3.add("元長站");
			chongyangRoute3.add("土庫站");
			chongyangRoute3.add("水林站");
			chongyangRoute3.add("下崙站");
			chongyangRoute3.add("口湖站");
			chongyangRoute3.add("崙豐站");
			chongyangRoute3.add("大屯站");
			chongyangRoute3.add("五條港");
			chongyangRoute3.add("崙背站");
			chongyangRoute3.add("馬光站");
			chongyangRoute3.add("林厝寮");
			ArrayList chongyangRoute4 = new ArrayList();
			// Stop name with the same trailing space as the origin key, so getStationCode finds
			// its code.
			chongyangRoute4.add("嘉義市轉運中心 ");
			chongyangRoute4.add("嘉義北港路站");
			chongyangRoute4.add("大林站");
			chongyangRoute4.add("臺南轉運站");
			chongyangRoute4.add("永康臨時轉運站");
			chongyangRoute4.add("六甲頂");
			chongyangRoute4.add("仁德站");
			chongyangRoute4.add("新營站");
			chongyangRoute4.add("麻豆站");
			chongyangRoute4.add("布袋站");
			chongyangRoute4.add("新厝站");
			chongyangRoute4.add("東石站");
			chongyangRoute4.add("過溝站");
			chongyangRoute4.add("朴子站");
			chongyangRoute4.add("太保站");
			chongyangRoute4.add("栗子崙站");
			chongyangRoute4.add("嘉義縣府站");
			chongyangRoute4.add("佳里站");
			chongyangRoute4.add("學甲站");
			chongyangRoute4.add("漚汪站");
			chongyangRoute4.add("苓子寮站");
			chongyangRoute4.add("鹽水站");
			chongyangRoute4.add("港漧");
			ArrayList chongyangRoute5 = new ArrayList();
			chongyangRoute5.add("高雄車站");
			chongyangRoute5.add("中華站");
			chongyangRoute5.add("捷運苓雅運動園區");
			chongyangRoute5.add("岡山站");
			chongyangRoute5.add("楠梓站");
			chongyangRoute5.add("麟洛站");
			chongyangRoute5.add("屏東轉運站");
			// The add order, not the variable numbering, is what getRouteStation indexes; here
			// both agree, so chongyangRoute1 is routeNumber 0.
			chongyangRoutes.add(chongyangRoute1);
			chongyangRoutes.add(chongyangRoute2);
			chongyangRoutes.add(chongyangRoute3);
			chongyangRoutes.add(chongyangRoute4);
			chongyangRoutes.add(chongyangRoute5);
			// One route at index 0, paired with "台北桃園區", the only district listed for "二林站".
			ArrayList erlinRoutes = new ArrayList();
			ArrayList erlinRoute1 = new ArrayList();
			erlinRoute1.add("台北轉運站");
			erlinRoute1.add("重陽站");
			erlinRoute1.add("桃園長庚轉運站");
			erlinRoutes.add(erlinRoute1);
			ArrayList zhongliRoutes = new ArrayList();
			ArrayList zhongliRoute1 = new ArrayList();
			zhongliRoute1.add("新營站");
			zhongliRoute1.add("麻豆站");
			zhongliRoute1.add("佳里站");
			zhongliRoute1.add("學甲站");
			zhongliRoute1.add("苓子寮站");
			zhongliRoute1.add("鹽水站");
			zhongliRoute1.add("漚汪站");
			zhongliRoutes.add(zhongliRoute1);
			// Each route here is added right after it is filled, but the result is the same as
			// adding all at the end: index 0 holds "中港轉運站", index 1 the list ending "屏東九如國小".
			ArrayList zhongheRoutes = new ArrayList();
			ArrayList zhongheRoute1 = new ArrayList();
			zhongheRoute1.add("中港轉運站");
			zhongheRoutes.add(zhongheRoute1);
			ArrayList zhongheRoute2 = new ArrayList();
			zhongheRoute2.add("高雄車站");
			zhongheRoute2.add("中華站");
			zhongheRoute2.add("捷運苓雅運動園區");
			zhongheRoute2.add("屏東轉運站");
			zhongheRoute2.add("屏東九如國小");
			zhongheRoutes.add(zhongheRoute2);
			ArrayList fengyuanRoutes = new ArrayList();
			ArrayList fengyuanRoute1 = new ArrayList();
			fengyuanRoute1.add("台北轉運站");
			fengyuanRoute1.add("重陽站");
			fengyuanRoute1.add("桃園長庚轉運站");
			fengyuanRoutes.add(fengyuanRoute1);
			ArrayList xindianRoutes = new ArrayList();
			// Numbered from 0 unlike the others, yet it is still the first add, so it is
			// routeNumber 0 and pairs with "台中區".
			ArrayList xindianRoute0 = new ArrayList();
			xindianRoute0.add("中港轉運站");
			xindianRoutes.add(xindianRoute0);
			ArrayList xindianRoute1 = new ArrayList();
			xindianRoute1.add("嘉義北港路站");
			xindianRoute1.add("臺南轉運站");
			xindianRoute1.add("永康臨時轉運站");
			xindianRoute1.add("六甲頂");
			xindianRoute1.add("新營站");
			xindianRoutes.add(xindianRoute1);
			ArrayList zhongshanRoutes = new ArrayList();
			ArrayList zhongshanRoute1 = new ArrayList();
			zhongshanRoute1.add("台北轉運站");
			zhongshanRoute1.add("重陽站");
			zhongshanRoute1.add("桃園長庚轉運站");
			zhongshanRoute1.add("機場一期航廈");
			zhongshanRoute1.add("機場二期航廈");
			zhongshanRoute1.add("科技生活館站(竹科站)");
			ArrayList zhongshanRoute2 = new ArrayList();
			zhongshanRoute2.add("臺南轉運站");
			zhongshanRoute2.add("永康臨時轉運站");
			zhongshanRoute2.add("六甲頂");
			zhongshanRoute2.add("仁德站");
			zhongshanRoute2.add("新營站");
			zhongshanRoute2.add("麻豆站");
			zhongshanRoutes.add(zhongshanRoute1);
			zhongshanRoutes.add(zhongshanRoute2);
			ArrayList chiayiCityRoutes = new ArrayList();
			ArrayList chiayiCityRoute1 = new ArrayList();
			chiayiCityRoute1.add("台北轉運站");
			chiayiCityRoute1.add("重陽站");
			chiayiCityRoute1.add("桃園長庚轉運站");
			ArrayList chiayiCityRoute2 = new ArrayList();
			chiayiCityRoute2.add("中港轉運站");
			chiayiCityRoutes.add(chiayiCityRoute1);
			chiayiCityRoutes.add(chiayiCityRoute2);
			ArrayList jingguoRoutes = new ArrayList();
			ArrayList jingguoRoute1 = new ArrayList();
			jingguoRoute1.add("臺南轉運站");
			jingguoRoute1.add("永康臨時轉運站");
			jingguoRoute1.add("六甲頂");
			jingguoRoute1.add("新營站");
			ArrayList jingguoRoute2 = new ArrayList();
			jingguoRoute2.add("高雄車站");
			jingguoRoute2.add("中華站");
			jingguoRoute2.add("捷運苓雅運動園區");
			jingguoRoute2.add("岡山站");
			jingguoRoute2.add("楠梓站");
			jingguoRoutes.add(jingguoRoute1);
			jingguoRoutes.add(jingguoRoute2);
			ArrayList cityHallRoutes = new ArrayList();
			ArrayList cityHallRoute1 = new ArrayList();
			cityHallRoute1.add("中港轉運站");
			ArrayList cityHallRoute2 = new ArrayList();
			cityHallRoute2.add("嘉義北港路站");
			cityHallRoute2.add("臺南轉運站");
			cityHallRoute2.add("永康臨時轉運站");
			cityHallRoute2.add("六甲頂");
			cityHallRoute2.add("新營站");
			cityHallRoutes.add(cityHallRoute1);
			cityHallRoutes.add(cityHallRoute2);
			ArrayList changhuaInterchangeRoutes = new ArrayList();
			ArrayList changhuaInterchangeRoute1 = new ArrayList();
			changhuaInterchangeRoute1.add("台北轉運站");
			changhuaInterchangeRoute1.add("重陽站");
			changhuaInterchangeRoute1.add("桃園長庚轉運站");
			ArrayList changhuaInterchangeRoute2 = new ArrayList();
			changhuaInterchangeRoute2.add("高雄車站");
			changhuaInterchangeRoute2.add("中華站");
			changhuaInterchangeRoute2.add("捷運苓雅運動園區");
			changhuaInterchangeRoute2.add("岡山站");
			changhuaInterchangeRoute2.add("楠梓站");
			changhuaInterchangeRoutes.add(changhuaInterchangeRoute1);
			changhuaInterchangeRoutes.add(changhuaInterchangeRoute2);
			// Three routes; getRouteStation("台中車站", 2, 4) returns "楠梓站", the fifth stop of the
			// route that starts "高雄車站".
			ArrayList taichungStationRoutes = new ArrayList();
			ArrayList taichungStationRoute1 = new ArrayList();
			taichungStationRoute1.add("台北轉運站");
			taichungStationRoute1.add("重陽站");
			taichungStationRoute1.add("桃園長庚轉運站");
			taichungStationRoute1.add("機場一期航廈");
			taichungStationRoute1.add("機場二期航廈");
			taichungStationRoute1.add("科技生活館站(竹科站)");
			ArrayList taichungStationRoute2 = new ArrayList();
			taichungStationRoute2.add("臺南轉運站");
			taichungStationRoute2.add("永康臨時轉運站");
			taichungStationRoute2.add("六甲頂");
			taichungStationRoute2.add("仁德站");
			taichungStationRoute2.add("新營站");
			taichungStationRoute2.add("麻豆站");
			ArrayList taichungStationRoute3 = new ArrayList();
			taichungStationRoute3.add("高雄車站");
			taichungStationRoute3.add("中華站");
			taichungStationRoute3.add("捷運苓雅運動園區");
			taichungStationRoute3.add("岡山站");
			taichungStationRoute3.add("楠梓站");
			taichungStationRoutes.add(taichungStationRoute1);
			taichungStationRoutes.add(taichungStationRoute2);
			taichungStationRoutes.add(taichungStationRoute3);
			ArrayList sanxiaRoutes = new ArrayList();
			ArrayList sanxiaRoute1 = new ArrayList();
			sanxiaRoute1.add("中港轉運站");
			ArrayList sanxiaRoute2 = new ArrayList();
			sanxiaRoute2.add("嘉義北港路站");
			sanxiaRoute2.add("臺南轉運站");
			sanxiaRoute2.add("永康臨時轉運站");
			sanxiaRoute2.add("六甲頂");
			sanxiaRoute2.add("新營站");
			sanxiaRoutes.add(sanxiaRoute1);
			sanxiaRoutes.add(sanxiaRoute2);
			ArrayList banqiaoRoutes = new ArrayList();
			ArrayList banqiaoRoute1 = new ArrayList();
			banqiaoRoute1.add("中港轉運站");
			ArrayList banqiaoRoute2 = new ArrayList();
			banqiaoRoute2.add("高雄車站");
			banqiaoRoute2.add("中華站");
			banqiaoRoute2.add("捷運苓雅運動園區");
			banqiaoRoute2.add("屏東轉運站");
			banqiaoRoute2.add("屏東九如國小");
			banqiaoRoutes.add(banqiaoRoute1);
			banqiaoRoutes.add(banqiaoRoute2);
			// Five routes; index 2 holds one stop, "彰化交流道站", so any stationIdx other than 0 on
			// that route throws.
			ArrayList zhonghuaRoutes = new ArrayList();
			ArrayList zhonghuaRoute1 = new ArrayList();
			zhonghuaRoute1.add("台北轉運站");
			zhonghuaRoute1.add("重陽站");
			zhonghuaRoute1.add("經國轉運站");
			ArrayList zhonghuaRoute2 = new ArrayList();
			zhonghuaRoute2.add("台中車站");
			zhonghuaRoute2.add("中港轉運站");
			zhonghuaRoute2.add("烏日客運南站");
			ArrayList zhonghuaRoute3 = new ArrayList();
			zhonghuaRoute3.add("彰化交流道站");
			ArrayList zhonghuaRoute4 = new ArrayList();
			zhonghuaRoute4.add("北港站");
			// Asterisked stop names as they appear in the code table; getStationCode("*高雄四湖")
			// returns "036008".
			zhonghuaRoute4.add("*高雄四湖");
			zhonghuaRoute4.add("*高雄牛桃灣");
			zhonghuaRoute4.add("*高雄三條崙");
			zhonghuaRoute4.add("*高雄口湖");
			ArrayList zhonghuaRoute5 = new ArrayList();
			zhonghuaRoute5.add("嘉義北港路站");
			zhonghuaRoute5.add("麻豆站");
			zhonghuaRoute5.add("新港站");
			zhonghuaRoute5.add("*月眉潭站");
			zhonghuaRoutes.add(zhonghuaRoute1);
			zhonghuaRoutes.add(zhonghuaRoute2);
			zhonghuaRoutes.add(zhonghuaRoute3);
			zhonghuaRoutes.add(zhonghuaRoute4);
			zhonghuaRoutes.add(zhonghuaRoute5);
			ArrayList chaomaRoutes = new ArrayList();
			ArrayList chaomaRoute1 = new ArrayList();
			chaomaRoute1.add("台北轉運站");
			chaomaRoute1.add("機場一期航廈");
			chaomaRoute1.add("機場二期航廈");
			chaomaRoute1.add("科技生活館站(竹科站)");
			ArrayList chaomaRoute2 = new ArrayList();
			chaomaRoute2.add("臺南轉運站");
			chaomaRoute2.add("永康臨時轉運站");
			chaomaRoute2.add("六甲頂");
			chaomaRoute2.add("仁德站");
			chaomaRoute2.add("新營站");
			chaomaRoute2.add("麻豆站");
			chaomaRoutes.add(chaomaRoute1);
			chaomaRoutes.add(chaomaRoute2);
			ArrayList jingmeiRoutes = new ArrayList();
			ArrayList jingmeiRoute1 = new ArrayList();
			jingmeiRoute1.add("中港轉運站");
			ArrayList jingmeiRoute2 = new ArrayList();
			jingmeiRoute2.add("嘉義北港路站");
			jingmeiRoute2.add("臺南轉運站");
			jingmeiRoute2.add("永康臨時轉運站");
			jingmeiRoute2.add("六甲頂");
			jingmeiRoute2.add("新營站");
			jingmeiRoutes.add(jingmeiRoute1);
			jingmeiRoutes.add(jingmeiRoute2);
			ArrayList xihuRoutes = new ArrayList();
			ArrayList xihuRoute1 = new ArrayList();
			xihuRoute1.add("台北轉運站");
			xihuRoute1.add("重陽站");
			xihuRoute1.add("桃園長庚轉運站");
			xihuRoutes.add(xihuRoute1);
			ArrayList gangshanRoutes = new ArrayList();
			ArrayList gangshanRoute1 = new ArrayList();
			gangshanRoute1.add("台北轉運站");
			gangshanRoute1.add("重陽站");
			gangshanRoute1.add("經國轉運站");
			ArrayList gangshanRoute2 = new ArrayList();
			gangshanRoute2.add("台中車站");
			gangshanRoute2.add("中港轉運站");
			gangshanRoute2.add("烏日客運南站");
			ArrayList gangshanRoute3 = new ArrayList();
			gangshanRoute3.add("彰化交流道站");
			ArrayList gangshanRoute4 = new ArrayList();
			gangshanRoute4.add("北港站");
			gangshanRoute4.add("三條崙站");
			gangshanRoute4.add("*高雄口湖");
			gangshanRoute4.add("*高雄四湖");
			gangshanRoute4.add("*高雄牛桃灣");
			ArrayList gangshanRoute5 = new ArrayList();
			gangshanRoute5.add("嘉義北港路站");
			gangshanRoute5.add("麻豆站");
			gangshanRoute5.add("新港站");
			gangshanRoute5.add("*月眉潭站");
			gangshanRoute5.add("*南新");
			gangshanRoutes.add(gangshanRoute1);
			gangshanRoutes.add(gangshanRoute2);
			gangshanRoutes.add(gangshanRoute3);
			gangshanRoutes.add(gangshanRoute4);
			gangshanRoutes.add(gangshanRoute5);
			// Route 1 ends at "中壢站", which is not in any origin group but has its own code and map
			// entries.
			ArrayList xinyingRoutes = new ArrayList();
			ArrayList xinyingRoute1 = new ArrayList();
			xinyingRoute1.add("台北轉運站");
			xinyingRoute1.add("市府轉運站");
			xinyingRoute1.add("景美站");
			xinyingRoute1.add("新店站");
			xinyingRoute1.add("三峽站");
			xinyingRoute1.add("重陽站");
			xinyingRoute1.add("經國轉運站");
			xinyingRoute1.add("中壢站");
			ArrayList xinyingRoute2 = new ArrayList();
			xinyingRoute2.add("民權路口站");
			xinyingRoute2.add("台中車站");
			xinyingRoute2.add("朝馬(台中商旅)");
			xinyingRoute2.add("中港轉運站");
			xinyingRoutes.add(xinyingRoute1);
			xinyingRoutes.add(xinyingRoute2);
			ArrayList huweiRoutes = new ArrayList();
			ArrayList huweiRoute1 = new ArrayList();
			huweiRoute1.add("台北轉運站");
			huweiRoute1.add("重陽站");
			huweiRoute1.add("桃園長庚轉運站");
			huweiRoutes.add(huweiRoute1);
			ArrayList xiluoRoutes = new ArrayList();
			ArrayList xiluoRoute1 = new ArrayList();
			xiluoRoute1.add("台北轉運站");
			xiluoRoute1.add("重陽站");
			xiluoRoute1.add("桃園長庚轉運站");
			xiluoRoutes.add(xiluoRoute1);
			ArrayList zhongzhengRoutes = new ArrayList();
			ArrayList zhongzhengRoute1 = new ArrayList();
			zhongzhengRoute1.add("台北轉運站");
			zhongzhengRoute1.add("重陽站");
			zhongzhengRoute1.add("經國轉運站");
			zhongzhengRoute1.add("板橋站");
			zhongzhengRoute1.add("中和站");
			ArrayList zhongzhengRoute2 = new ArrayList();
			zhongzhengRoute2.add("台中車站");
			zhongzhengRoute2.add("中港轉運站");
			zhongzhengRoute2.add("烏日客運南站");
			ArrayList zhongzhengRoute3 = new ArrayList();
			zhongzhengRoute3.add("彰化交流道站");
			ArrayList zhongzhengRoute4 = new ArrayList();
			zhongzhengRoute4.add("北港站");
			zhongzhengRoute4.add("三條崙站");
			zhongzhengRoute4.add("*高雄口湖");
			zhongzhengRoute4.add("*高雄四湖");
			zhongzhengRoute4.add("*高雄牛桃灣");
			ArrayList zhongzhengRoute5 = new ArrayList();
			zhongzhengRoute5.add("嘉義北港路站");
			zhongzhengRoute5.add("麻豆站");
			zhongzhengRoute5.add("新港站");
			zhongzhengRoute5.add("*月眉潭站");
			zhongzhengRoute5.add("*南新");
			zhongzhengRoutes.add(zhongzhengRoute1);
			zhongzhengRoutes.add(zhongzhengRoute2);
			zhongzhengRoutes.add(zhongzhengRoute3);
			zhongzhengRoutes.add(zhongzhengRoute4);
			zhongzhengRoutes.add(zhongzhengRoute5);
			// Three routes paired with "台北桃園區", "台中區" and "嘉南區"; the last holds only "臺南轉運站".
			ArrayList rendeRoutes = new ArrayList();
			ArrayList rendeRoute1 = new ArrayList();
			rendeRoute1.add("台北轉運站");
			rendeRoute1.add("重陽站");
			ArrayList rendeRoute2 = new ArrayList();
			rendeRoute2.add("民權路口站");
			rendeRoute2.add("台中車站");
			rendeRoute2.add("朝馬(台中商旅)");
			ArrayList rendeRoute3 = new ArrayList();
			rendeRoute3.add("臺南轉運站");
			rendeRoutes.add(rendeRoute1);
			rendeRoutes.add(rendeRoute2);
			rendeRoutes.add(rendeRoute3);
			// Six routes; getRouteStation("台北轉運站", 5, 7) walks the last route, "高雄車站", "中華站",
			// "捷運苓雅運動園區", "岡山站", "楠梓站", "九如交流道", "屏東轉運站", and returns index 7, "麟洛站".
			ArrayList taipeiTerminalRoutes = new ArrayList();
			ArrayList taipeiTerminalRoute1 = new ArrayList();
			taipeiTerminalRoute1.add("科技生活館站(竹科站)");
			ArrayList taipeiTerminalRoute2 = new ArrayList();
			taipeiTerminalRoute2.add("東勢站");
			taipeiTerminalRoute2.add("石岡站");
			taipeiTerminalRoute2.add("豐原站");
			taipeiTerminalRoute2.add("中清站");
			taipeiTerminalRoute2.add("民權路口站");
			taipeiTerminalRoute2.add("台中車站");
			taipeiTerminalRoute2.add("朝馬(台中商旅)");
			taipeiTerminalRoute2.add("水湳站");
			taipeiTerminalRoute2.add("曉明女中");
			taipeiTerminalRoute2.add("麗寶樂園");
			ArrayList taipeiTerminalRoute3 = new ArrayList();
			taipeiTerminalRoute3.add("中庄子站");
			taipeiTerminalRoute3.add("彰化站");
			taipeiTerminalRoute3.add("彰化交流道站");
			taipeiTerminalRoute3.add("員林轉運站");
			taipeiTerminalRoute3.add("南投站");
			taipeiTerminalRoute3.add("草屯站");
			taipeiTerminalRoute3.add("溪湖站");
			taipeiTerminalRoute3.add("二林站");
			taipeiTerminalRoute3.add("西港站");
			taipeiTerminalRoute3.add("大城站");
			taipeiTerminalRoute3.add("萬興站");
			taipeiTerminalRoute3.add("挖仔站");
			taipeiTerminalRoute3.add("九塊厝站");
			taipeiTerminalRoute3.add("竹塘站");
			taipeiTerminalRoute3.add("埤頭站");
			taipeiTerminalRoute3.add("路口厝站");
			taipeiTerminalRoute3.add("鹿港站");
			taipeiTerminalRoute3.add("竹山站");
			taipeiTerminalRoute3.add("員林交流道");
			taipeiTerminalRoute3.add("山腳站");
			taipeiTerminalRoute3.add("王功站");
			taipeiTerminalRoute3.add("田中");
			taipeiTerminalRoute3.add("濁水站");
			taipeiTerminalRoute3.add("社頭");
			taipeiTerminalRoute3.add("草湖站");
			taipeiTerminalRoute3.add("二水");
			ArrayList taipeiTerminalRoute4 = new ArrayList();
			taipeiTerminalRoute4.add("北港站");
			taipeiTerminalRoute4.add("虎尾科技大學");
			taipeiTerminalRoute4.add("西螺站");
			taipeiTerminalRoute4.add("二崙站");
			taipeiTerminalRoute4.add("麥寮站");
			taipeiTerminalRoute4.add("飛沙站");
			taipeiTerminalRoute4.add("四湖站");
			taipeiTerminalRoute4.add("東勢厝站");
			taipeiTerminalRoute4.add("褒忠站");
			taipeiTerminalRoute4.add("三條崙站");
			taipeiTerminalRoute4.add("箔子寮站");
			taipeiTerminalRoute4.add("台西站");
			taipeiTerminalRoute4.add("箔子寮站");
			taipeiTerminalRoute4.add("元長站");
			taipeiTerminalRoute4.add("土庫站");
			taipeiTerminalRoute4.add("水林站");
			taipeiTerminalRoute4.add("下崙站");
			taipeiTerminalRoute4.add("口湖站");
			taipeiTerminalRoute4.add("崙豐站");
			taipeiTerminalRoute4.add("崙背站");
			taipeiTerminalRoute4.add("馬光站");
			taipeiTerminalRoute4.add("林厝寮");
			taipeiTerminalRoute4.add("大屯站");
			taipeiTerminalRoute4.add("五條港");
			ArrayList taipeiTerminalRoute5 = new ArrayList();
			taipeiTerminalRoute5.add("嘉義市轉運中心 ");
			taipeiTerminalRoute5.add("嘉義北港路站");
			taipeiTerminalRoute5.add("大林站");
			taipeiTerminalRoute5.add("臺南轉運站");
			taipeiTerminalRoute5.add("永康臨時轉運站");
			taipeiTerminalRoute5.add("六甲頂");
			taipeiTerminalRoute5.add("仁德站");
			taipeiTerminalRoute5.add("新營站");
			taipeiTerminalRoute5.add("麻豆站");
			taipeiTerminalRoute5.add("布袋站");
			taipeiTerminalRoute5.add("新厝站");
			taipeiTerminalRoute5.add("東石站");
			taipeiTerminalRoute5.add("過溝站");
			taipeiTerminalRoute5.add("朴子站");
			taipeiTerminalRoute5.add("太保站");
			taipeiTerminalRoute5.add("栗子崙站");
			taipeiTerminalRoute5.add("嘉義縣府站");
			taipeiTerminalRoute5.add("佳里站");
			taipeiTerminalRoute5.add("學甲站");
			taipeiTerminalRoute5.add("苓子寮站");
			taipeiTerminalRoute5.add("鹽水站");
			taipeiTerminalRoute5.add("港漧");
			taipeiTerminalRoute5.add("漚汪站");
			ArrayList taipeiTerminalRoute6 = new ArrayList();
			taipeiTerminalRoute6.add("高雄車站");
			taipeiTerminalRoute6.add("中華站");
			taipeiTerminalRoute6.add("捷運苓雅運動園區");
			taipeiTerminalRoute6.add("岡山站");
			taipeiTerminalRoute6.add("楠梓站");
			taipeiTerminalRoute6.add("九如交流道");
			taipeiTerminalRoute6.add("屏東轉運站");
			taipeiTerminalRoute6.add("麟洛站");
			taipeiTerminalRoutes.add(taipeiTerminalRoute1);
			taipeiTerminalRoutes.add(taipeiTerminalRoute2);
			taipeiTerminalRoutes.add(taipeiTerminalRoute3);
			taipeiTerminalRoutes.add(taipeiTerminalRoute4);
			taipeiTerminalRoutes.add(taipeiTerminalRoute5);
			taipeiTerminalRoutes.add(taipeiTerminalRoute6);
			ArrayList yuanlinRoutes = new ArrayList();
			ArrayList yuanlinRoute1 = new ArrayList();
			yuanlinRoute1.add("台北轉運站");
			yuanlinRoute1.add("重陽站");
			yuanlinRoute1.add("桃園長庚轉運站");
			yuanlinRoutes.add(yuanlinRoute1);
			ArrayList nanziRoutes = new ArrayList();
			ArrayList nanziRoute1 = new ArrayList();
			nanziRoute1.add("台北轉運站");
			nanziRoute1.add("重陽站");
			nanziRoute1.add("經國轉運站");
			ArrayList nanziRoute2 = new ArrayList();
			nanziRoute2.add("台中車站");
			nanziRoute2.add("中港轉運站");
			nanziRoute2.add("烏日客運南站");
			ArrayList nanziRoute3 = new ArrayList();
			nanziRoute3.add("彰化交流道站");
			ArrayList nanziRoute4 = new ArrayList();
			nanziRoute4.add("北港站");
			nanziRoute4.add("三條崙站");
			nanziRoute4.add("*高雄口湖");
			nanziRoute4.add("*高雄四湖");
			nanziRoute4.add("*高雄牛桃灣");
			ArrayList nanziRoute5 = new ArrayList();
			nanziRoute5.add("嘉義北港路站");
			nanziRoute5.add("麻豆站");
			nanziRoute5.add("新港站");
			nanziRoute5.add("*月眉潭站");
			nanziRoute5.add("*南新");
			nanziRoutes.add(nanziRoute1);
			nanziRoutes.add(nanziRoute2);
			nanziRoutes.add(nanziRoute3);
			nanziRoutes.add(nanziRoute4);
			nanziRoutes.add(nanziRoute5);
			ArrayList beigangRoutes = new ArrayList();
			ArrayList beigangRoute1 = new ArrayList();
			beigangRoute1.add("台北轉運站");
			beigangRoute1.add("重陽站");
			beigangRoute1.add("桃園長庚轉運站");
			ArrayList beigangRoute2 = new ArrayList();
			beigangRoute2.add("麻豆站");
			ArrayList beigangRoute3 = new ArrayList();
			beigangRoute3.add("高雄車站");
			beigangRoute3.add("中華站");
			beigangRoute3.add("捷運苓雅運動園區");
			beigangRoute3.add("岡山站");
			beigangRoute3.add("楠梓站");
			beigangRoutes.add(beigangRoute1);
			beigangRoutes.add(beigangRoute2);
			beigangRoutes.add(beigangRoute3);
			ArrayList jianguoRoutes = new ArrayList();
			ArrayList jianguoRoute1 = new ArrayList();
			jianguoRoute1.add("台北轉運站");
			jianguoRoute1.add("重陽站");
			jianguoRoute1.add("經國轉運站");
			jianguoRoute1.add("板橋站");
			jianguoRoute1.add("中和站");
			ArrayList jianguoRoute2 = new ArrayList();
			jianguoRoute2.add("台中車站");
			jianguoRoute2.add("中港轉運站");
			jianguoRoute2.add("烏日客運南站");
			ArrayList jianguoRoute3 = new ArrayList();
			jianguoRoute3.add("彰化交流道站");
			ArrayList jianguoRoute4 = new ArrayList();
			jianguoRoute4.add("北港站");
			jianguoRoute4.add("三條崙站");
			jianguoRoute4.add("*高雄口湖");
			jianguoRoute4.add("*高雄四湖");
			jianguoRoute4.add("*高雄牛桃灣");
			ArrayList jianguoRoute5 = new ArrayList();
			jianguoRoute5.add("嘉義北港路站");
			jianguoRoute5.add("麻豆站");
			jianguoRoute5.add("新港站");
			jianguoRoute5.add("*月眉潭站");
			jianguoRoute5.add("*南新");
			jianguoRoutes.add(jianguoRoute1);
			jianguoRoutes.add(jianguoRoute2);
			jianguoRoutes.add(jianguoRoute3);
			jianguoRoutes.add(jianguoRoute4);
			jianguoRoutes.add(jianguoRoute5);
			ArrayList yongkangRoutes = new ArrayList();
			ArrayList yongkangRoute1 = new ArrayList();
			yongkangRoute1.add("台北轉運站");
			yongkangRoute1.add("市府轉運站");
			yongkangRoute1.add("景美站");
			yongkangRoute1.add("新店站");
			yongkangRoute1.add("三峽站");
			yongkangRoute1.add("重陽站");
			yongkangRoute1.add("經國轉運站");
			ArrayList yongkangRoute2 = new ArrayList();
			yongkangRoute2.add("民權路口站");
			yongkangRoute2.add("台中車站");
			yongkangRoute2.add("朝馬(台中商旅)");
			yongkangRoute2.add("中港轉運站");
			yongkangRoutes.add(yongkangRoute1);
			yongkangRoutes.add(yongkangRoute2);
			// Four routes matching four districts that start at "台中區", so routeNumber 0 here is
			// the Taichung-area list, not a Taipei one.
			ArrayList changgungRoutes = new ArrayList();
			ArrayList changgungRoute1 = new ArrayList();
			changgungRoute1.add("東勢站");
			changgungRoute1.add("石岡站");
			changgungRoute1.add("豐原站");
			changgungRoute1.add("中清站");
			changgungRoute1.add("台中車站");
			changgungRoute1.add("水湳站");
			changgungRoute1.add("曉明女中");
			changgungRoute1.add("麗寶樂園");
			ArrayList changgungRoute2 = new ArrayList();
			changgungRoute2.add("彰化站");
			changgungRoute2.add("彰化交流道站");
			changgungRoute2.add("員林轉運站");
			changgungRoute2.add("南投站");
			changgungRoute2.add("草屯站");
			changgungRoute2.add("溪湖站");
			changgungRoute2.add("二林站");
			changgungRoute2.add("西港站");
			changgungRoute2.add("大城站");
			changgungRoute2.add("萬興站");
			changgungRoute2.add("挖仔站");
			changgungRoute2.add("九塊厝站");
			changgungRoute2.add("竹塘站");
			changgungRoute2.add("埤頭站");
			changgungRoute2.add("路口厝站");
			changgungRoute2.add("芳苑站");
			changgungRoute2.add("鹿港站");
			changgungRoute2.add("竹山站");
			changgungRoute2.add("草湖站");
			changgungRoute2.add("田中");
			changgungRoute2.add("員林交流道");
			changgungRoute2.add("山腳站");
			changgungRoute2.add("社頭");
			changgungRoute2.add("濁水站");
			changgungRoute2.add("二水");
			ArrayList changgungRoute3 = new ArrayList();
			changgungRoute3.add("北港站");
			changgungRoute3.add("虎尾科技大學");
			changgungRoute3.add("西螺站");
			changgungRoute3.add("二崙站");
			changgungRoute3.add("麥寮站");
			changgungRoute3.add("飛沙站");
			changgungRoute3.add("四湖站");
			changgungRoute3.add("東勢厝站");
			changgungRoute3.add("褒忠站");
			changgungRoute3.add("三條崙站");
			changgungRoute3.add("箔子寮站");
			changgungRoute3.add("台西站");
			changgungRoute3.add("元長站");
			changgungRoute3.add("土庫站");
			changgungRoute3.add("水林站");
			changgungRoute3.add("下崙站");
			changgungRoute3.add("口湖站");
			changgungRoute3.add("崙豐站");
			changgungRoute3.add("馬光站");
			changgungRoute3.add("林厝寮");
			changgungRoute3.add("大屯站");
			changgungRoute3.add("五條港");
			changgungRoute3.add("崙背站");
			ArrayList changgungRoute4 = new ArrayList();
			changgungRoute4.add("嘉義市轉運中心 ");
			changgungRoute4.add("嘉義北港路站");
			changgungRoute4.add("大林站");
			changgungRoute4.add("布袋站");
			changgungRoute4.add("新厝站");
			changgungRoute4.add("東石站");
			changgungRoute4.add("過溝站");
			changgungRoute4.add("朴子站");
			changgungRoute4.add("太保站");
			changgungRoute4.add("栗子崙站");
			changgungRoute4.add("嘉義縣府站");
			changgungRoute4.add("港漧");
			changgungRoutes.add(changgungRoute1);
			changgungRoutes.add(changgungRoute2);
			changgungRoutes.add(changgungRoute3);
			changgungRoutes.add(changgungRoute4);
			ArrayList beigangRoadRoutes = new ArrayList();
			ArrayList beigangRoadRoute1 = new ArrayList();
			beigangRoadRoute1.add("台北轉運站");
			beigangRoadRoute1.add("市府轉運站");
			beigangRoadRoute1.add("景美站");
			beigangRoadRoute1.add("新店站");
			beigangRoadRoute1.add("三峽站");
			beigangRoadRoute1.add("重陽站");
			beigangRoadRoute1.add("桃園長庚轉運站");
			ArrayList beigangRoadRoute2 = new ArrayList();
			beigangRoadRoute2.add("中港轉運站");
			beigangRoadRoutes.add(beigangRoadRoute1);
			beigangRoadRoutes.add(beigangRoadRoute2);
			ArrayList dongshiRoutes = new ArrayList();
			ArrayList dongshiRoute1 = new ArrayList();
			dongshiRoute1.add("台北轉運站");
			dongshiRoute1.add("重陽站");
			dongshiRoute1.add("桃園長庚轉運站");
			dongshiRoutes.add(dongshiRoute1);
			ArrayList dalinRoutes = new ArrayList();
			ArrayList dalinRoute1 = new ArrayList();
			dalinRoute1.add("台北轉運站");
			dalinRoute1.add("重陽站");
			dalinRoute1.add("桃園長庚轉運站");
			dalinRoutes.add(dalinRoute1);
			ArrayList linluoRoutes = new ArrayList();
			ArrayList linluoRoute1 = new ArrayList();
			linluoRoute1.add("台北轉運站");
			linluoRoute1.add("重陽站");
			ArrayList linluoRoute2 = new ArrayList();
			linluoRoute2.add("中港轉運站");
			linluoRoutes.add(linluoRoute1);
			linluoRoutes.add(linluoRoute2);
			ArrayList tainanRoutes = new ArrayList();
			ArrayList tainanRoute1 = new ArrayList();
			tainanRoute1.add("台北轉運站");
			tainanRoute1.add("市府轉運站");
			tainanRoute1.add("景美站");
			tainanRoute1.add("新店站");
			tainanRoute1.add("三峽站");
			tainanRoute1.add("重陽站");
			tainanRoute1.add("經國轉運站");
			ArrayList tainanRoute2 = new ArrayList();
			tainanRoute2.add("民權路口站");
			tainanRoute2.add("台中車站");
			tainanRoute2.add("朝馬(台中商旅)");
			tainanRoute2.add("中港轉運站");
			tainanRoutes.add(tainanRoute1);
			tainanRoutes.add(tainanRoute2);
			// Five routes; index 3 lists "新港站" and "*月眉潭站", paired with "嘉南區" at index 3 of the
			// district list.
			ArrayList madouRoutes = new ArrayList();
			ArrayList madouRoute1 = new ArrayList();
			madouRoute1.add("台北轉運站");
			madouRoute1.add("重陽站");
			madouRoute1.add("中壢站");
			ArrayList madouRoute2 = new ArrayList();
			madouRoute2.add("民權路口站");
			madouRoute2.add("台中車站");
			madouRoute2.add("朝馬(台中商旅)");
			ArrayList madouRoute3 = new ArrayList();
			madouRoute3.add("北港站");
			ArrayList madouRoute4 = new ArrayList();
			madouRoute4.add("新港站");
			madouRoute4.add("*月眉潭站");
			ArrayList madouRoute5 = new ArrayList();
			madouRoute5.add("高雄車站");
			madouRoute5.add("中華站");
			madouRoute5.add("捷運苓雅運動園區");
			madouRoute5.add("岡山站");
			madouRoute5.add("楠梓站");
			madouRoutes.add(madouRoute1);
			madouRoutes.add(madouRoute2);
			madouRoutes.add(madouRoute3);
			madouRoutes.add(madouRoute4);
			madouRoutes.add(madouRoute5);
			ArrayList shuinanRoutes = new ArrayList();
			ArrayList shuinanRoute1 = new ArrayList();
			shuinanRoute1.add("台北轉運站");
			shuinanRoute1.add("重陽站");
			shuinanRoute1.add("桃園長庚轉運站");
			shuinanRoutes.add(shuinanRoute1);
			ArrayList changhuaRoutes = new ArrayList();
			ArrayList changhuaRoute1 = new ArrayList();
			changhuaRoute1.add("台北轉運站");
			changhuaRoute1.add("重陽站");
			changhuaRoute1.add("桃園長庚轉運站");
			changhuaRoutes.add(changhuaRoute1);
			ArrayList pingtungRoutes = new ArrayList();
			ArrayList pingtungRoute1 = new ArrayList();
			pingtungRoute1.add("台北轉運站");
			pingtungRoute1.add("重陽站");
			pingtungRoute1.add("板橋站");
			pingtungRoute1.add("中和站");
			ArrayList pingtungRoute2 = new ArrayList();
			pingtungRoute2.add("中港轉運站");
			pingtungRoutes.add(pingtungRoute1);
			pingtungRoutes.add(pingtungRoute2);
			ArrayList zhonggangRoutes = new ArrayList();
			ArrayList zhonggangRoute1 = new ArrayList();
			zhonggangRoute1.add("市府轉運站");
			zhonggangRoute1.add("景美站");
			zhonggangRoute1.add("新店站");
			zhonggangRoute1.add("三峽站");
			zhonggangRoute1.add("板橋站");
			zhonggangRoute1.add("中和站");
			ArrayList zhonggangRoute2 = new ArrayList();
			zhonggangRoute2.add("嘉義市轉運中心 ");
			zhonggangRoute2.add("嘉義北港路站");
			zhonggangRoute2.add("臺南轉運站");
			zhonggangRoute2.add("永康臨時轉運站");
			zhonggangRoute2.add("六甲頂");
			zhonggangRoute2.add("新營站");
			ArrayList zhonggangRoute3 = new ArrayList();
			zhonggangRoute3.add("高雄車站");
			zhonggangRoute3.add("中華站");
			zhonggangRoute3.add("捷運苓雅運動園區");
			zhonggangRoute3.add("楠梓站");
			zhonggangRoute3.add("麟洛站");
			zhonggangRoute3.add("屏東轉運站");
			zhonggangRoutes.add(zhonggangRoute1);
			zhonggangRoutes.add(zhonggangRoute2);
			zhonggangRoutes.add(zhonggangRoute3);
			// Route 2 uses the spelling "朝馬站", while other origins list "朝馬(台中商旅)"; both names
			// resolve to "012004" in the code table.
			ArrayList airport1Routes = new ArrayList();
			ArrayList airport1Route1 = new ArrayList();
			airport1Route1.add("礁溪代售處");
			airport1Route1.add("宜蘭代售處");
			airport1Route1.add("羅東站");
			ArrayList airport1Route2 = new ArrayList();
			airport1Route2.add("民權路口站");
			airport1Route2.add("台中車站");
			airport1Route2.add("朝馬站");
			airport1Routes.add(airport1Route1);
			airport1Routes.add(airport1Route2);
			ArrayList airport2Routes = new ArrayList();
			ArrayList airport2Route1 = new ArrayList();
			airport2Route1.add("礁溪代售處");
			airport2Route1.add("宜蘭代售處");
			airport2Route1.add("羅東站");
			ArrayList airport2Route2 = new ArrayList();
			airport2Route2.add("民權路口站");
			airport2Route2.add("台中車站");
			airport2Route2.add("朝馬站");
			airport2Routes.add(airport2Route1);
			airport2Routes.add(airport2Route2);
			// The three stations reached from the airport terminals each route back to both
			// terminals in one list.
			ArrayList jiaoxiRoutes = new ArrayList();
			ArrayList jiaoxiRoute1 = new ArrayList();
			jiaoxiRoute1.add("機場一期航廈");
			jiaoxiRoute1.add("機場二期航廈");
			jiaoxiRoutes.add(jiaoxiRoute1);
			ArrayList yilanRoutes = new ArrayList();
			ArrayList yilanRoute1 = new ArrayList();
			yilanRoute1.add("機場一期航廈");
			yilanRoute1.add("機場二期航廈");
			yilanRoutes.add(yilanRoute1);
			ArrayList luodongRoutes = new ArrayList();
			ArrayList luodongRoute1 = new ArrayList();
			luodongRoute1.add("機場一期航廈");
			luodongRoute1.add("機場二期航廈");
			luodongRoutes.add(luodongRoute1);
			ArrayList wuriRoutes = new ArrayList();
			ArrayList wuriRoute1 = new ArrayList();
			wuriRoute1.add("高雄車站");
			wuriRoute1.add("中華站");
			wuriRoute1.add("捷運苓雅運動園區");
			wuriRoute1.add("岡山站");
			wuriRoute1.add("楠梓站");
			wuriRoutes.add(wuriRoute1);
			// One route list object shared by the ten keys at the end, matching sharedDistricts;
			// changing it through one key changes it for all ten.
			ArrayList sharedRoutes = new ArrayList();
			ArrayList sharedRoute1 = new ArrayList();
			sharedRoute1.add("台北轉運站");
			sharedRoute1.add("重陽站");
			sharedRoute1.add("桃園長庚轉運站");
			sharedRoutes.add(sharedRoute1);
			// Keys match initStationDistricts exactly, including the spaced "嘉義市轉運中心 " and the
			// "彰化交流道" spelling, so both lookups succeed for the same origin.
			stationRoutes.put("重陽站", chongyangRoutes);
			stationRoutes.put("二林站", erlinRoutes);
			stationRoutes.put("中壢站", zhongliRoutes);
			stationRoutes.put("中和站", zhongheRoutes);
			stationRoutes.put("豐原站", fengyuanRoutes);
			stationRoutes.put("新店站", xindianRoutes);
			stationRoutes.put("中山站", zhongshanRoutes);
			stationRoutes.put("嘉義市轉運中心 ", chiayiCityRoutes);
			stationRoutes.put("經國轉運站", jingguoRoutes);
			stationRoutes.put("市府轉運站", cityHallRoutes);
			stationRoutes.put("彰化交流道", changhuaInterchangeRoutes);
			stationRoutes.put("台中車站", taichungStationRoutes);
			stationRoutes.put("三峽站", sanxiaRoutes);
			stationRoutes.put("板橋站", banqiaoRoutes);
			stationRoutes.put("中華站", zhonghuaRoutes);
			stationRoutes.put("朝馬站", chaomaRoutes);
			stationRoutes.put("景美站", jingmeiRoutes);
			stationRoutes.put("溪湖站", xihuRoutes);
			stationRoutes.put("岡山站", gangshanRoutes);
			stationRoutes.put("新營站", xinyingRoutes);
			stationRoutes.put("虎尾科技大學", huweiRoutes);
			stationRoutes.put("西螺站", xiluoRoutes);
			stationRoutes.put("中正站", zhongzhengRoutes);
			stationRoutes.put("仁德站", rendeRoutes);
			stationRoutes.put("台北轉運站", taipeiTerminalRoutes);
			stationRoutes.put("員林轉運站", yuanlinRoutes);
			stationRoutes.put("楠梓站", nanziRoutes);
			stationRoutes.put("北港站", beigangRoutes);
			stationRoutes.put("建國站", jianguoRoutes);
			stationRoutes.put("永康臨時轉運站", yongkangRoutes);
			stationRoutes.put("桃園長庚轉運站", changgungRoutes);
			stationRoutes.put("嘉義北港路站", beigangRoadRoutes);
			stationRoutes.put("東勢站", dongshiRoutes);
			stationRoutes.put("大林站", dalinRoutes);
			stationRoutes.put("麟洛站", linluoRoutes);
			stationRoutes.put("臺南轉運站", tainanRoutes);
			stationRoutes.put("麻豆站", madouRoutes);
			stationRoutes.put("水湳站", shuinanRoutes);
			stationRoutes.put("彰化站", changhuaRoutes);
			stationRoutes.put("屏東轉運站", pingtungRoutes);
			stationRoutes.put("中港轉運站", zhonggangRoutes);
			stationRoutes.put("機場一期航廈", airport1Routes);
			stationRoutes.put("機場二期航廈", airport2Routes);
			stationRoutes.put("礁溪代售處", jiaoxiRoutes);
			stationRoutes.put("宜蘭代售處", yilanRoutes);
			stationRoutes.put("羅東站", luodongRoutes);
			stationRoutes.put("烏日客運南站", wuriRoutes);
			// Ten keys share sharedRoutes, so each gives routeNumber 0 only, with stops "台北轉運站",
			// "重陽站", "桃園長庚轉運站".
			stationRoutes.put("斗六火車站7000直達", sharedRoutes);
			stationRoutes.put("正心中學7000直達", sharedRoutes);
			stationRoutes.put("莿桐7000直達", sharedRoutes);
			stationRoutes.put("斗南站7005西螺轉乘", sharedRoutes);
			stationRoutes.put("民雄站7005西螺轉乘", sharedRoutes);
			stationRoutes.put("中正大學7005西螺轉乘", sharedRoutes);
			stationRoutes.put("慈濟醫院7005西螺轉乘", sharedRoutes);
			stationRoutes.put("大林站7005西螺轉乘", sharedRoutes);
			stationRoutes.put("斗南二站7005西螺轉乘", sharedRoutes);
			stationRoutes.put("鹿港站", sharedRoutes);
		}
	}

}
