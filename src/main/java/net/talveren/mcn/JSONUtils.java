package net.talveren.mcn;

import java.util.List;

public class JSONUtils {

	/**
	 * Joins the items from start up to end - 1 with ",", the form split(",") reads back.
	 */
	public static String implodeList(int start, int end, List list) {
		StringBuilder builder = new StringBuilder();
		for (int i = start; i < end; i++) {
			if (i > start) builder.append(",");
			builder.append(list.get(i));
		}
		return builder.toString();
	}
}
