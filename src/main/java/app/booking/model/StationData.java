/*
 * Holds fixed lookup tables of bus stations and routes as static data. Each table is built by the
 * first call that needs it and cached in a static field for every later call. getStations gives an
 * ordered list of 39 station names that getStationName indexes by number. getStationCode maps a
 * station name to its code through a separate hash table. getRoutes gives 47 routes, each an
 * ordered list of stop names, which getRouteStop indexes by route and stop number. The tables are
 * independent: route stops are plain names, not station numbers, and several stops such as 花壇 have
 * a code but no place in the station list.
 */
package app.booking.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Declared abstract so it cannot be instantiated directly; all access goes through its static
 * methods.
 */
public abstract class StationData {
	/**
	 * Cache for getStations; it stays null until the first call fills it with 39 names, and the
	 * same list is returned each time after that.
	 */
	private static ArrayList stations = null;
	/**
	 * Name-to-code cache filled by the first getStationCode call; keys must match station names
	 * exactly, character for character.
	 */
	private static HashMap stationCodes = null;
	/**
	 * Cache for getRoutes, holding one inner list of stop names per route; it stays null until
	 * first use.
	 */
	private static ArrayList routes = null;
	
	/**
	 * Looks a station up by its position in getStations, so 0 gives 台北轉運 and 38 gives 羅東; any
	 * number outside 0 to 38 makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public static String getStationName(int stationNo) {
        // Goes through getStations rather than the field, so the list is built first if this is
        // the earliest call.
        return (String) StationData.getStations().get(stationNo);
    }

	/**
	 * Returns the cached list itself, so an add or remove by a caller changes the numbering that
	 * getStationName and later callers see.
	 */
	public static ArrayList getStations() {
		// Fills the list only on the first call; later calls skip straight to the return.
		if (stations == null) {
			stations = new ArrayList();
			// Insertion order fixes each station's number: this first entry is station 0, the
			// next, 基隆, is 1, and so on.
			stations.add("台北轉運");
			stations.add("基隆");
			stations.add("三重");
			stations.add("長庚轉運(林口)");
			stations.add("板橋");
			stations.add("桃園");
			stations.add("經國轉運");
			stations.add("中壢");
			stations.add("中壢民族");
			stations.add("龍潭");
			stations.add("新竹");
			stations.add("清大");
			stations.add("頭份");
			stations.add("竹南");
			stations.add("苗栗");
			stations.add("苗栗龜山");
			stations.add("苑裡");
			stations.add("台中");
			stations.add("水湳");
			stations.add("朝馬");
			stations.add("彰化");
			stations.add("員林");
			stations.add("北斗");
			stations.add("草屯");
			stations.add("中興新村");
			stations.add("南投");
			stations.add("埔里");
			stations.add("魚池");
			stations.add("日月潭");
			stations.add("西螺");
			stations.add("嘉義");
			stations.add("中台博館");
			stations.add("中台禪寺");
			stations.add("普台高中");
			stations.add("太平山");
			stations.add("暨南大學");
			stations.add("省議會");
			stations.add("宜蘭");
			// Last entry, station 38; a name appended after it gets the next free number without
			// shifting the existing ones.
			stations.add("羅東");
		}
		return stations;
	}

	/**
	 * Returns the code for an exact station name, for example 板橋 gives A21; a name with no entry,
	 * including null, gets null from HashMap.get rather than an exception.
	 */
	public static String getStationCode(String stationName) {
        // The table is created and filled on the first call only, then reused.
        if (stationCodes == null) {
            stationCodes = new HashMap();
            // Entries are not in station-list order; lookup is by key, so their order here has no
            // effect.
            stationCodes.put("中興新村", "F16");
            stationCodes.put("日月潭", "F19");
            stationCodes.put("高雄中正", "L63");
            stationCodes.put("永康", "L43");
            stationCodes.put("社口", "J42");
            stationCodes.put("新營", "K05");
            stationCodes.put("苗栗龜山", "G96");
            stationCodes.put("板橋", "A21");
            stationCodes.put("屏東九如", "L93");
            stationCodes.put("苑裡", "H45");
            // 台北 and 台北轉運 are separate keys with different codes (B17 and A03), so a near match is
            // not enough.
            stationCodes.put("台北", "B17");
            stationCodes.put("新竹", "A14");
            stationCodes.put("中壢", "A12");
            stationCodes.put("中壢民族", "E95");
            stationCodes.put("崎下", "G58");
            stationCodes.put("北斗", "F12");
            stationCodes.put("柑子林", "G50");
            stationCodes.put("彰化", "F10");
            stationCodes.put("永靖", "J19");
            stationCodes.put("南投", "F17");
            stationCodes.put("雙冬", "G46");
            stationCodes.put("屏東", "K11");
            stationCodes.put("土城農會", "A22");
            stationCodes.put("龍潭", "D39");
            stationCodes.put("魚池", "G64");
            stationCodes.put("員林", "F11");
            stationCodes.put("頭份", "A15");
            stationCodes.put("苗栗", "F04");
            stationCodes.put("楠梓", "L58");
            stationCodes.put("台中", "G67");
            stationCodes.put("長庚轉運(林口)", "D32");
            stationCodes.put("二航站", "A27");
            stationCodes.put("朝馬", "H26");
            stationCodes.put("嘉義", "K06");
            stationCodes.put("草屯", "F15");
            stationCodes.put("三重", "A19");
            stationCodes.put("台南", "K04");
            stationCodes.put("桃園機場", "A17");
            stationCodes.put("花壇", "J14");
            stationCodes.put("清大", "D23");
            stationCodes.put("台北轉運", "A03");
            stationCodes.put("基隆", "A07");
            stationCodes.put("經國轉運", "D27");
            stationCodes.put("水湳", "H01");
            stationCodes.put("北山坑", "G53");
            stationCodes.put("埔里", "F20");
            stationCodes.put("西螺", "K09");
            stationCodes.put("竹南", "D25");
            stationCodes.put("高雄", "K02");
            stationCodes.put("桃園", "A11");
            stationCodes.put("宜蘭", "U03");
            stationCodes.put("羅東", "U04");
            stationCodes.put("中台博館", "F26");
            stationCodes.put("中台禪寺", "F27");
            stationCodes.put("普台高中", "F28");
            stationCodes.put("梨山", "F14");
            stationCodes.put("花蓮", "U07");
            stationCodes.put("獨立山", "W21");
            stationCodes.put("留茂安", "W22");
            stationCodes.put("四季", "W23");
            stationCodes.put("南山村", "W24");
            stationCodes.put("突陵", "W25");
            stationCodes.put("思源警所", "W26");
            stationCodes.put("思源", "W27");
            stationCodes.put("勝光", "W28");
            stationCodes.put("武陵", "W29");
            stationCodes.put("武陵農場", "W30");
            stationCodes.put("志良警所", "W31");
            stationCodes.put("苗圃", "W32");
            stationCodes.put("環山", "W33");
            stationCodes.put("清泉橋", "W34");
            stationCodes.put("松茂", "W35");
            stationCodes.put("太平山", "W44");
            stationCodes.put("台電護站", "W51");
            // Each of the 39 names in getStations, including 暨南大學 and 省議會 here, has an entry, so a
            // name taken from that list gets a code rather than null.
            stationCodes.put("暨南大學", "F21");
            stationCodes.put("省議會", "G06");
        }
		// The cast is needed because the raw HashMap hands values back as Object; every value
		// stored above is a String.
		return (String) stationCodes.get(stationName);
	}

	// Stop names of each route, indexed by route number.
	public static ArrayList getRoutes() {
		// Built once on the first call; later calls return the same outer list and the same inner
		// route lists.
		if (routes == null) {
			routes = new ArrayList();
			// Each route gets its own list first, is filled with stops below, and is then appended
			// to routes in number order.
			ArrayList route0 = new ArrayList();
			ArrayList route1 = new ArrayList();
			ArrayList route2 = new ArrayList();
			ArrayList route3 = new ArrayList();
			ArrayList route4 = new ArrayList();
			ArrayList route5 = new ArrayList();
			ArrayList route6 = new ArrayList();
			ArrayList route7 = new ArrayList();
			ArrayList route8 = new ArrayList();
			ArrayList route9 = new ArrayList();
			ArrayList route10 = new ArrayList();
			ArrayList route11 = new ArrayList();
			ArrayList route12 = new ArrayList();
			ArrayList route13 = new ArrayList();
			ArrayList route14 = new ArrayList();
			ArrayList route15 = new ArrayList();
			ArrayList route16 = new ArrayList();
			ArrayList route17 = new ArrayList();
			ArrayList route18 = new ArrayList();
			ArrayList route19 = new ArrayList();
			ArrayList route20 = new ArrayList();
			ArrayList route21 = new ArrayList();
			ArrayList route22 = new ArrayList();
			ArrayList route23 = new ArrayList();
			ArrayList route24 = new ArrayList();
			ArrayList route25 = new ArrayList();
			ArrayList route26 = new ArrayList();
			ArrayList route27 = new ArrayList();
			ArrayList route28 = new ArrayList();
			ArrayList route29 = new ArrayList();
			ArrayList route30 = new ArrayList();
			ArrayList route31 = new ArrayList();
			ArrayList route32 = new ArrayList();
			ArrayList route33 = new ArrayList();
			ArrayList route34 = new ArrayList();
			ArrayList route35 = new ArrayList();
			ArrayList route36 = new ArrayList();
			ArrayList route37 = new ArrayList();
			ArrayList route38 = new ArrayList();
			ArrayList route39 = new ArrayList();
			ArrayList route40 = new ArrayList();
			ArrayList route41 = new ArrayList();
			ArrayList route42 = new ArrayList();
			ArrayList route43 = new ArrayList();
			ArrayList route44 = new ArrayList();
			ArrayList route45 = new ArrayList();
			ArrayList route46 = new ArrayList();

			// Route 0 has 28 stops, numbered from 0 in the order added; getRouteStop(0, 8) gives
			// 花壇, a name that has a code but is not in the station list.
			route0.add("頭份");
			route0.add("竹南");
			route0.add("苗栗");
			route0.add("苗栗龜山");
			route0.add("台中");
			route0.add("水湳");
			route0.add("朝馬");
			route0.add("彰化");
			route0.add("花壇");
			route0.add("員林");
			route0.add("永靖");
			route0.add("北斗");
			route0.add("草屯");
			route0.add("中興新村");
			route0.add("社口");
			route0.add("南投");
			route0.add("埔里");
			route0.add("雙冬");
			route0.add("柑子林");
			route0.add("北山坑");
			route0.add("崎下");
			route0.add("魚池");
			route0.add("日月潭");
			route0.add("西螺");
			route0.add("嘉義");
			route0.add("中台博館");
			route0.add("中台禪寺");
			route0.add("普台高中");
			// Stops are kept as names, not station numbers, so the same name can appear in many
			// routes, as 台中 does here and in route 0.
			route1.add("長庚轉運(林口)");
			route1.add("新竹");
			route1.add("清大");
			route1.add("台中");
			route1.add("水湳");
			route1.add("朝馬");
			route1.add("草屯");
			route1.add("中興新村");
			route1.add("南投");
			route2.add("台中");
			route2.add("水湳");
			route2.add("朝馬");
			route2.add("彰化");
			route2.add("員林");
			route2.add("北斗");
			route2.add("草屯");
			route2.add("中興新村");
			route2.add("南投");
			route2.add("埔里");
			route2.add("魚池");
			route2.add("日月潭");
			route2.add("西螺");
			route2.add("嘉義");
			route2.add("中台博館");
			route2.add("中台禪寺");
			route2.add("普台高中");
			route3.add("頭份");
			route3.add("竹南");
			route3.add("苗栗");
			route3.add("苗栗龜山");
			route3.add("台中");
			route3.add("朝馬");
			route3.add("草屯");
			route3.add("中興新村");
			route3.add("南投");
			route3.add("埔里");
			route3.add("崎下");
			route4.add("頭份");
			route4.add("竹南");
			route4.add("苗栗");
			route4.add("苗栗龜山");
			route4.add("苑裡");
			route4.add("台中");
			route4.add("水湳");
			route4.add("朝馬");
			route5.add("台中");
			route5.add("水湳");
			route5.add("西螺");
			route6.add("台中");
			route6.add("水湳");
			route7.add("台中");
			route7.add("水湳");
			route7.add("西螺");
			route8.add("台中");
			route8.add("水湳");
			route8.add("西螺");
			route9.add("頭份");
			route9.add("竹南");
			route9.add("苑裡");
			route9.add("台中");
			route9.add("水湳");
			route9.add("朝馬");
			route10.add("基隆");
			route10.add("長庚轉運(林口)");
			route10.add("台中");
			route10.add("水湳");
			route11.add("基隆");
			route11.add("長庚轉運(林口)");
			route11.add("台中");
			route11.add("水湳");
			// Routes 12 and 13 hold the same four stops; each is still a separate list object at
			// its own index.
			route12.add("台北轉運");
			route12.add("長庚轉運(林口)");
			route12.add("板橋");
			route12.add("龍潭");
			route13.add("台北轉運");
			route13.add("長庚轉運(林口)");
			route13.add("板橋");
			route13.add("龍潭");
			route14.add("台北轉運");
			route14.add("長庚轉運(林口)");
			route14.add("板橋");
			route15.add("台北轉運");
			route15.add("長庚轉運(林口)");
			route15.add("板橋");
			route15.add("新竹");
			route16.add("板橋");
			route16.add("龍潭");
			route16.add("台中");
			route16.add("朝馬");
			route17.add("台北轉運");
			route17.add("基隆");
			route17.add("三重");
			route17.add("長庚轉運(林口)");
			route17.add("板橋");
			route17.add("桃園");
			route17.add("經國轉運");
			route17.add("中壢");
			route17.add("中壢民族");
			route17.add("龍潭");
			route17.add("新竹");
			route17.add("清大");
			route17.add("嘉義");
			// 桃園機場, 土城農會 and 二航站 are route stops with codes that are absent from the station list,
			// so getStationName never returns them.
			route17.add("桃園機場");
			route17.add("土城農會");
			route17.add("二航站");
			route18.add("台北轉運");
			route18.add("基隆");
			route18.add("三重");
			route18.add("板橋");
			route18.add("桃園");
			route18.add("經國轉運");
			route18.add("中壢");
			route18.add("中壢民族");
			route18.add("龍潭");
			route18.add("新竹");
			route18.add("清大");
			route18.add("土城農會");
			route19.add("台北轉運");
			route19.add("基隆");
			route19.add("三重");
			route19.add("板橋");
			route19.add("龍潭");
			route19.add("嘉義");
			route19.add("桃園機場");
			route19.add("二航站");
			// Routes 20, 21 and 22 have a single stop, so the only valid stop number for them is
			// 0, and getRouteStop(20, 1) throws.
			route20.add("台北轉運");
			route21.add("台北轉運");
			route22.add("台北轉運");
			route23.add("台北轉運");
			route23.add("基隆");
			route23.add("三重");
			route23.add("長庚轉運(林口)");
			route24.add("台北轉運");
			route24.add("基隆");
			route24.add("三重");
			route24.add("長庚轉運(林口)");
			route25.add("台北轉運");
			route25.add("基隆");
			route25.add("三重");
			route25.add("長庚轉運(林口)");
			route26.add("台北轉運");
			route26.add("三重");
			route26.add("長庚轉運(林口)");
			route27.add("台北轉運");
			route28.add("台北轉運");
			route28.add("三重");
			route29.add("台北轉運");
			route30.add("台北轉運");
			route30.add("台中");
			route30.add("朝馬");
			route31.add("台北轉運");
			route32.add("台北轉運");
			route32.add("長庚轉運(林口)");
			route32.add("台中");
			route32.add("朝馬");
			route33.add("台北轉運");
			route33.add("長庚轉運(林口)");
			route33.add("台中");
			route33.add("朝馬");
			route34.add("台北轉運");
			route34.add("長庚轉運(林口)");
			route34.add("桃園");
			route34.add("中壢");
			route34.add("中壢民族");
			route34.add("台中");
			route34.add("朝馬");
			route35.add("台北轉運");
			route35.add("長庚轉運(林口)");
			route35.add("桃園");
			route35.add("中壢");
			route35.add("中壢民族");
			route35.add("台中");
			route35.add("朝馬");
			route36.add("台北轉運");
			route36.add("長庚轉運(林口)");
			route36.add("桃園");
			route36.add("中壢");
			route36.add("中壢民族");
			route36.add("台中");
			route36.add("朝馬");
			route37.add("台北轉運");
			route37.add("長庚轉運(林口)");
			route37.add("台中");
			route37.add("朝馬");
			route37.add("西螺");
			route38.add("台北轉運");
			route38.add("長庚轉運(林口)");
			route38.add("台中");
			route38.add("朝馬");
			route38.add("西螺");
			route39.add("台北轉運");
			route39.add("三重");
			route40.add("台北轉運");
			route40.add("三重");
			route41.add("台北轉運");
			route41.add("三重");
			route42.add("宜蘭");
			route43.add("台北轉運");
			route44.add("台北轉運");
			// Routes 45 and 46 use names such as 南山村 and 台電護站 that have codes but are outside the
			// station list; route 46 repeats route 45 with 花蓮, 獨立山, 留茂安 and 四季 inserted after 梨山.
			route45.add("梨山");
			route45.add("南山村");
			route45.add("突陵");
			route45.add("思源警所");
			route45.add("思源");
			route45.add("勝光");
			route45.add("武陵");
			route45.add("武陵農場");
			route45.add("志良警所");
			route45.add("苗圃");
			route45.add("環山");
			route45.add("清泉橋");
			route45.add("松茂");
			route45.add("太平山");
			route45.add("台電護站");
			route46.add("梨山");
			route46.add("花蓮");
			route46.add("獨立山");
			route46.add("留茂安");
			route46.add("四季");
			route46.add("南山村");
			route46.add("突陵");
			route46.add("思源警所");
			route46.add("思源");
			route46.add("勝光");
			route46.add("武陵");
			route46.add("武陵農場");
			route46.add("志良警所");
			route46.add("苗圃");
			route46.add("環山");
			route46.add("清泉橋");
			route46.add("松茂");
			route46.add("太平山");
			route46.add("台電護站");
			
			// The order of these adds sets the route numbers: route0 lands at index 0 and route46
			// at index 46, so reordering them renumbers the routes that getRouteStop reads.
			routes.add(route0);
			routes.add(route1);
			routes.add(route2);
			routes.add(route3);
			routes.add(route4);
			routes.add(route5);
			routes.add(route6);
			routes.add(route7);
			routes.add(route8);
			routes.add(route9);
			routes.add(route10);
			routes.add(route11);
			routes.add(route12);
			routes.add(route13);
			routes.add(route14);
			routes.add(route15);
			routes.add(route16);
			routes.add(route17);
			routes.add(route18);
			routes.add(route19);
			routes.add(route20);
			routes.add(route21);
			routes.add(route22);
			routes.add(route23);
			routes.add(route24);
			routes.add(route25);
			routes.add(route26);
			routes.add(route27);
			routes.add(route28);
			routes.add(route29);
			routes.add(route30);
			routes.add(route31);
			routes.add(route32);
			routes.add(route33);
			routes.add(route34);
			routes.add(route35);
			routes.add(route36);
			routes.add(route37);
			routes.add(route38);
			routes.add(route39);
			routes.add(route40);
			routes.add(route41);
			routes.add(route42);
			routes.add(route43);
			routes.add(route44);
			routes.add(route45);
			routes.add(route46);
		}
		// Returns the cached outer list; changes a caller makes through it affect every later
		// lookup.
		return routes;
	}

	/**
	 * Picks the stop at position stopNumber on route routeNumber; for example, getRouteStop(12, 3)
	 * walks route 12 (台北轉運, 長庚轉運(林口), 板橋, 龍潭) and returns 龍潭.
	 */
	public static String getRouteStop(int routeNumber, int stopNumber) {
		// Calls getRoutes so the table is built if needed; a route number outside 0 to 46 throws
		// IndexOutOfBoundsException here.
		ArrayList route = (ArrayList) getRoutes().get(routeNumber);
		// Stop numbers are checked against this route's own length, which runs from one to 28, so
		// a stop number valid on one route may be out of range on another.
		return (String) route.get(stopNumber);
	}

}
