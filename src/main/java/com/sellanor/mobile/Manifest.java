/*
 * Holds one permission name as a nested constant, permission.C2D_MESSAGE.
 */
package com.sellanor.mobile;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "kr.doctorfood.permission.C2D_MESSAGE";
	}
}
