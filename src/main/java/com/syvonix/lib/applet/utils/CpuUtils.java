/*
 * Reports basic CPU facts: the primary ABI from the Build constants, and the hardware name parsed
 * from the first "Hardware" entry of /proc/cpuinfo, giving null when no such entry is found or
 * reading fails.
 */
package com.syvonix.lib.applet.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

public class CpuUtils {

    /**
     * Below API 21 only the single legacy Build.CPU_ABI exists; from 21 on, the first entry of
     * SUPPORTED_ABIS is the device's preferred ABI.
     */
    public static String getCpuAbi() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return Build.CPU_ABI;
        } else {
            return Build.SUPPORTED_ABIS[0];
        }
    }

    public static String getHardware() {
        String cpuInfoFilePath = "/proc/cpuinfo";
        BufferedReader br = null;
        String hardware;
        try {
            br = new BufferedReader(new FileReader(cpuInfoFilePath), 8192);
            String line;
            String[] array;
            while ((line = br.readLine()) != null) {
                array = line.split(":");
                if (array.length > 1) {
                    if (array[0].trim().replace(" ", "_").contains("Hardware")) {
                        // For a value like "Vendor X based on ABC123", only the text after "based
                        // on" is kept, giving "ABC123".
                        if (array[1].contains("based on")) {
                            String name = array[1].split("based on")[1].trim();
                            return name;
                        } else {
                            hardware = array[1].trim();
                            return hardware;
                        }

                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Throwable h) {
                h.printStackTrace();
            }
        }
        return null;
    }
}
