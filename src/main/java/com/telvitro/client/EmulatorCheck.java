/*
 * Decides whether the app runs on an emulator by summing weighted hints from Build properties,
 * known emulator file paths and the absence of telephony. Each Build field is lowercased through
 * low first, which turns null into an empty string so the string checks cannot throw. File and
 * telephony probes catch every Throwable, so a failing probe adds nothing instead of crashing.
 */
package com.telvitro.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Locale;

/**
 * Lightweight emulator/QEMU detection. Heuristic-based: each indicator adds to a
 * score, and a score of 4 or more counts as an emulator.
 */
public final class EmulatorCheck {
    private EmulatorCheck() {}

    /**
     * Each if adds its weight at most once, however many of its substrings match. For example, a
     * fingerprint starting "generic" (+2) plus hardware "ranchu" (+2) gives 4 and returns true. A
     * device with only "test-keys" (+1) and no telephony (+1) scores 2 and returns false.
     */
    public static boolean isEmulator(Context ctx) {
        int score = 0;
        String fp = low(Build.FINGERPRINT);
        String model = low(Build.MODEL);
        String brand = low(Build.BRAND);
        String device = low(Build.DEVICE);
        String product = low(Build.PRODUCT);
        String hardware = low(Build.HARDWARE);
        String manufacturer = low(Build.MANUFACTURER);
        String board = low(Build.BOARD);

        if (fp.startsWith("generic") || fp.startsWith("unknown")
                || fp.contains("emulator") || fp.contains("vbox")
                || fp.contains("genymotion") || fp.contains("nox") || fp.contains("ttvm")) score += 2;
        // A test-keys build alone is weak evidence, so it adds only 1.
        if (fp.contains("test-keys")) score += 1;
        if (model.contains("google_sdk") || model.contains("emulator")
                || model.contains("sdk_gphone") || model.contains("android sdk built for")
                || model.contains("droid4x") || model.contains("nox")
                || model.contains("bluestacks") || model.contains("mumu")) score += 2;
        if (product.contains("sdk") || product.contains("emulator")
                || product.contains("vbox") || product.contains("nox")
                || product.contains("bluestacks") || product.contains("genymotion")
                || product.contains("mumu") || product.contains("ldplayer")) score += 2;
        if (hardware.contains("goldfish") || hardware.contains("ranchu")
                || hardware.contains("vbox") || hardware.contains("ttvm")
                || hardware.contains("nox") || hardware.contains("android_x86")) score += 2;
        if (manufacturer.contains("genymotion") || manufacturer.contains("nox")
                || manufacturer.contains("bluestacks") || manufacturer.contains("microvirt")
                || manufacturer.contains("ldplayer")) score += 2;
        // Both brand and device must start with "generic"; either one alone adds nothing.
        if (brand.startsWith("generic") && device.startsWith("generic")) score += 1;
        if (board.contains("goldfish") || board.contains("nox")) score += 1;
        if (Build.HOST != null && low(Build.HOST).contains("nox")) score += 1;

        String[] emulatorFiles = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
            "/system/bin/nox-prop",
            "/system/bin/noxd",
            "/system/lib/libnoxspeedup.so",
            "/system/bin/microvirt-prop",
            "/system/bin/microvirtd",
            "/system/bin/ldinit",
            "/system/bin/ldmountsf",
            "/mnt/windows/BstSharedFolder",
            "/data/data/com.bluestacks.appmart"
        };
        // The loop stops at the first existing path, so files contribute at most 3 points however
        // many are present. Any path that throws while being checked counts as absent. Three file
        // points need just one more hint to reach the threshold.
        for (String path : emulatorFiles) {
            try {
                if (new File(path).exists()) {
                    score += 3;
                    break;
                }
            } catch (Throwable ignored) {}
        }

        // No telephony IS suspicious for a phone-ish APK.
        try {
            // Both conditions must hold: the feature is missing, and the manager is null or
            // reports PHONE_TYPE_NONE. Wi-Fi-only tablets also meet this, which is why it weighs
            // only 1.
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            boolean noTelephony =
                    !ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                            && (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
            if (noTelephony) score += 1;
        } catch (Throwable ignored) {}

        // A score of exactly 4 already counts as an emulator.
        return score >= 4;
    }

    private static String low(String s) {
        // Locale.ROOT keeps lowercasing independent of the device locale. Under a Turkish locale,
        // "I" would otherwise become a dotless i and break substring matches.
        return (s == null) ? "" : s.toLowerCase(Locale.ROOT);
    }
}
