package com.jalrevex.math.module;

/**
 * Keeps the latest version-check result in static fields, so every instance's toString prints the
 * same shared values.
 */
public class VerInfo {
	public static String version;
	//下载地址
	public static String url;
	//更新内容
	public static String info;
	//显示内容
	public static String msg;
	public static int code;
	
	@Override
	public String toString() {
		return "VerInfo [version=" + version + ", url=" + url + ", info="
				+ info + ", msg=" + msg + ", code=" + code + "]";
	}
	
}
