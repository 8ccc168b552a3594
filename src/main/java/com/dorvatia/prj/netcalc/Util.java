package com.dorvatia.prj.netcalc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Util {

	public final static String TAG = "NetCalc";
	public static boolean isNetworkStatUninstallClicked = false;

	
	/**
	 * Returns utime plus stime for the process in clock ticks, or 0 when the stat file cannot be
	 * read, such as after the process has exited.
	 */
	public static long readProcEclapsedCpuTime(int pid) {
		long uTime = 0, sTime = 0;
		long eclapsedCpuTime = 0;
		BufferedReader brStat = null;
		
		try {
			
			/**
			 * /proc/{PID}/stat 파일에서 저장하고 있는 CPU 정보(CPU 사용량)를 불러온다.
			 * 	사용하는 항목은 utime(LinuxProcCpuTime[13])와 stime(LinuxProcCpuTime[14]).
			 */
			FileReader fstat = new FileReader("/proc/" + pid + "/stat");
			brStat = new BufferedReader(fstat);

			// The command name in parentheses may hold spaces, so it is replaced before splitting.
			String LinuxProcCpuTime[] = brStat.readLine().replaceFirst("\\(.*\\)", "()").split(" ");

			if (LinuxProcCpuTime != null) {

				if (LinuxProcCpuTime[13] != null)
					uTime = Long.parseLong(LinuxProcCpuTime[13]);
				if (LinuxProcCpuTime[14] != null)
					sTime = Long.parseLong(LinuxProcCpuTime[14]);
			}

			// Only IOException is caught, so a non-numeric field reaches the caller as
			// NumberFormatException.
			eclapsedCpuTime = uTime + sTime;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (brStat != null) {
				try {
					brStat.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return eclapsedCpuTime;
	}
	
}
