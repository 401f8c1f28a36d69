/*
 * A FileFilter that accepts names that are wholly "cpu" followed by one or more digits; "cpufreq"
 * or "cpu0x" are refused.
 */
package com.jalrino.RunnerSD;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/** Accepts the per-core folders cpu0, cpu1, ... under /sys/devices/system/cpu. */
public class CpuFileFilter implements FileFilter {
	private static final Pattern CPU_FOLDER = Pattern.compile("cpu[0-9]+");

	@Override
	public boolean accept(File pathname) {
		return CPU_FOLDER.matcher(pathname.getName()).matches();
	}
}
