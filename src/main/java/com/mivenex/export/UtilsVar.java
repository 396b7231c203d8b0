/*
 * Writes var.appsave and var.expireqry into saved data, in memory until DataHelper.save.
 */
package com.mivenex.export;

import com.mivenex.Data.DataHelper;

public class UtilsVar {
	public static void setAppSave(String value) {
		DataHelper.setcfg("var.appsave", value);
	}

	public static void setExpireQry(String value) {
		DataHelper.setcfg("var.expireqry", value);
	}
}
