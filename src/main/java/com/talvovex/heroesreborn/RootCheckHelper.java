/*
 * Static checks for signs of a rooted device: test-key build tags, a Superuser apk, an su binary
 * at fixed paths, known root-manager packages, writable system directories, and su found by which.
 * The loop-based checks return on their first hit and false only after trying every entry.
 */
package com.talvovex.heroesreborn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * The checks behind AppActivity.isRootedDevice. Each looks for one sign of a rooted device.
 */
public class RootCheckHelper {

	private static final String[] SU_PATHS = {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
		"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
	};
	private static final String[] SU_PACKAGES = {
		"eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser",
		"com.thirdparty.superuser", "com.topjohnwu.magisk"
	};
	private static final String[] SYSTEM_DIRECTORIES = {
		"/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin"
	};

	/** True for a build signed with test keys, as custom system images often are. */
	public static boolean hasTestKey() {
		String tags = Build.TAGS;
		return tags != null && tags.contains("test-keys");
	}

	public static boolean hasSuperuserApk() {
		return new File("/system/app/Superuser.apk").exists();
	}

	public static boolean hasSUBinary() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasPackageSUInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		for (String packageName : SU_PACKAGES) {
			try {
				// getPackageInfo throws NameNotFoundException for an absent package, so reaching
				// the return means the package is installed; flags 0 asks for no extra data.
				pm.getPackageInfo(packageName, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return false;
	}

	public static boolean hasSpecDirectoryWriatble() {
		for (String path : SYSTEM_DIRECTORIES) {
			File dir = new File(path);
			// canWrite alone is also false on a missing path, but isDirectory keeps a writable
			// plain file from counting.
			if (dir.isDirectory() && dir.canWrite()) {
				return true;
			}
		}
		return false;
	}

	/** True when the device's own "which" finds su. The wait is bounded, so it cannot hang. */
	public static boolean canExecuteCommand() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
			// A which that runs past two seconds counts as not found; the finally block still
			// destroys the process.
			if (!process.waitFor(2, TimeUnit.SECONDS)) {
				return false;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Any line of output counts as found; empty output, a missing which binary or any
			// exception gives false.
			return in.readLine() != null;
		} catch (Exception e) {
			return false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
