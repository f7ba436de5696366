/*
 * Returns a device identifier from one of two stores: getUtdid reads a record loaded by
 * UtdidRecordStore, getUtdidForUpdate reads the SettingsStore instance, and each returns a fixed
 * all-'f' string when no non-empty value is found.
 */
package com.ta.utdid2.device;

import android.content.Context;

import com.ta.utdid2.common.util.StringUtils;

public class UTDevice {

	@Deprecated
	public static String getUtdid(Context context) {
		String s = null;

		UtdidRecord localUtdidRecord = UtdidRecordStore.load(context);
		if (localUtdidRecord != null && !StringUtils.isEmpty(localUtdidRecord.getUtdid())) {
			s = localUtdidRecord.getUtdid();
		} else {
			// Placeholder returned when no utdid is available
			s = "ffffffffffffffffffffffff";
		}

		return s;
	}

	@Deprecated
	public static String getUtdidForUpdate(Context context) {
		String s = null;
		
		String sss = SettingsStore.getInstance(context).getUtdid();
		if (sss != null && !StringUtils.isEmpty(sss)) {
			s = sss;
		} else {
			// Same fallback as getUtdid, so callers see one value for "absent" from either store.
			s = "ffffffffffffffffffffffff";
		}
		
		return s;
	}
}
