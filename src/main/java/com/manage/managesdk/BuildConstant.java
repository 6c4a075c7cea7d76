/*
 * Holds one mutable static debug flag, which starts as true.
 */
package com.manage.managesdk;

public class BuildConstant {
	public static boolean sIsDebugBuild = true;
}
