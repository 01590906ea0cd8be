/*
 * Checks and requests the app's exemption from Android battery optimization, and gives
 * manufacturer-specific steps for doing it by hand. A caller can check
 * isBatteryOptimizationDisabled first and then call requestIgnoreBatteryOptimization from an
 * Activity. That method falls back to openBatterySettings when the direct request throws.
 * getBatteryInstructions and isAggressiveOemDevice both lowercase Build.MANUFACTURER and match it
 * by substring, but each keeps its own list of names. No state is kept between calls.
 */
package com.lorrenia.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Helper class for managing battery optimization on all Android devices
 * Especially important for Tecno, Infinix, Xiaomi, Huawei and other aggressive battery optimizers
 */
object BatteryOptHelper {
    
    private const val TAG = "BatteryOptHelper"
    
    /**
     * Check if app is already exempt from battery optimizations
     */
    fun isBatteryOptimizationDisabled(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packageName = context.packageName
        // Asks the system whether this package is on the battery-optimization allowlist; true
        // means the app is already exempt.
        val isDisabled = powerManager.isIgnoringBatteryOptimizations(packageName)
        Log.d(TAG, "Battery optimization disabled: $isDisabled")
        return isDisabled
    }
    
    /**
     * Request battery optimization exemption
     * This will show system dialog to user
     */
    fun requestIgnoreBatteryOptimization(activity: Activity) {
        try {
            val packageName = activity.packageName
            val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            
            // The dialog is only launched while the app is not yet exempt, so calling this again
            // after the user has agreed only logs.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Log.d(TAG, "Opening battery optimization settings...")
                
                val intent = Intent().apply {
                    action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    // The system screen takes the target app as a package: URI, which tells it
                    // which app the request is for.
                    data = Uri.parse("package:$packageName")
                }
                activity.startActivity(intent)
            } else {
                Log.d(TAG, "Battery optimization already disabled")
            }
        } catch (e: Exception) {
            // Any failure, such as no activity handling the request action, ends up here and falls
            // back to the general list screen, where the user must find the app.
            Log.e(TAG, "Error requesting battery optimization: ${e.message}", e)
            openBatterySettings(activity)
        }
    }
    
    /**
     * Open battery settings page (fallback method)
     */
    fun openBatterySettings(activity: Activity) {
        try {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // If this screen is also missing, the error is only logged and the user sees nothing.
            Log.e(TAG, "Error opening battery settings: ${e.message}", e)
        }
    }
    
    /**
     * Get device-specific instructions for battery optimization
     */
    fun getBatteryInstructions(): String {
        // Kotlin's lowercase() does not depend on the device locale, so matching works the same
        // under any device language.
        val manufacturer = Build.MANUFACTURER.lowercase()
        
        // Branches are tested top to bottom and the first substring match wins; a manufacturer
        // with no match gets the generic path. Each result is a Turkish menu path for the user to
        // follow.
        return when {
            // Tecno & Infinix
            manufacturer.contains("tecno") || manufacturer.contains("infinix") -> {
                "Tecno/Infinix: Ayarlar → Pil → Arka Plan Kontrol → Suu → Kısıtlama Yok"
            }
            
            // Xiaomi & Redmi & Poco
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || 
            manufacturer.contains("poco") -> {
                "Xiaomi: Ayarlar → Pil → Uygulamalar → Suu → Kısıtlama Yok + Otomatik Başlat İzni"
            }
            
            // Oppo & Realme & OnePlus
            manufacturer.contains("oppo") || manufacturer.contains("realme") || 
            manufacturer.contains("oneplus") -> {
                "Oppo/Realme: Ayarlar → Pil → Arka Plan Uygulamaları → Suu → Optimize Etme"
            }
            
            // Vivo
            manufacturer.contains("vivo") -> {
                "Vivo: Ayarlar → Pil → Arka Plan → Suu → Sınırsız"
            }
            
            // Samsung
            manufacturer.contains("samsung") -> {
                "Samsung: Ayarlar → Pil → Arka Plan Kullanımı Limitleri → Suu → Sınırsız"
            }
            
            // Huawei & Honor
            manufacturer.contains("huawei") || manufacturer.contains("honor") -> {
                "Huawei: Ayarlar → Pil → Uygulama Başlatma → Suu → Manuel + Tümünü İzin Ver"
            }
            
            // Default/Stock Android
            else -> {
                "Ayarlar → Pil → Batarya Optimizasyonu → Suu → Optimize Etme"
            }
        }
    }
    
    /**
     * Check if device is known to have aggressive battery optimization
     */
    fun isAggressiveOemDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val aggressiveOEMs = listOf(
            "tecno", "infinix", "itel", 
            "xiaomi", "redmi", "poco",
            "oppo", "realme", "oneplus",
            "vivo", "iqoo",
            "huawei", "honor",
            "asus"
        )
        
        // A name found anywhere in the manufacturer string counts as a match. This list differs
        // from getBatteryInstructions: three names here have no branch there, so such a device is
        // reported as aggressive yet gets the generic instructions. One name handled there is not
        // in this list.
        return aggressiveOEMs.any { manufacturer.contains(it) }
    }
}
