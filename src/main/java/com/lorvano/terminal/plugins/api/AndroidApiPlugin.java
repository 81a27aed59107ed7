/*
 * Wraps Android device features (vibration, last known location, torch, sensors, battery,
 * clipboard, toast, notification, device, network and storage facts) behind simple calls that
 * return "ok"/error strings or JSON. Each call that needs a plugin permission checks it through
 * api.require before touching any system service, and that check sits outside the try blocks.
 * Services come from api.context(), and most failures are caught and turned into an "error: …"
 * string, an empty string or an empty/partial JSON object. Battery, toast, device, network and
 * storage calls skip the permission check.
 */
package com.lorvano.terminal.plugins.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;

import com.lorvano.terminal.App;
import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginManifest;
import com.lorvano.terminal.plugins.PluginPermission;
import com.lorvano.terminal.util.Logger;
import com.lorvano.terminal.util.NetUtils;
import com.lorvano.terminal.util.SysUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** AndroidApiPlugin - wrappers de Android API (vibrate, gps, flashlight, sensors) */
public class AndroidApiPlugin extends BasePlugin {

    private java.util.Map<String, Object> handles = new java.util.HashMap<>();

    public AndroidApiPlugin(PluginManifest m) { super(m); }

    // ── vibrate ───────────────────────────────────────────────────────────────

    public String vibrate(long ms) throws SecurityException {
        // The permission check runs before the try, so anything it throws reaches the caller
        // instead of becoming an "error:" string.
        api.require(PluginPermission.VIBRATE);
        try {
            // When the device has no vibrator service the call does nothing but still reports
            // "ok".
            Vibrator v = (Vibrator) api.context().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(ms);
            return "ok";
        } catch (Exception e) { return "error: " + e.getMessage(); }
    }

    public String vibratePattern(long[] pattern) throws SecurityException {
        api.require(PluginPermission.VIBRATE);
        try {
            Vibrator v = (Vibrator) api.context().getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of -1 plays the pattern once; the array alternates wait and vibrate
            // durations in milliseconds, starting with a wait.
            if (v != null) v.vibrate(pattern, -1);
            return "ok";
        } catch (Exception e) { return "error: " + e.getMessage(); }
    }

    // ── gps ───────────────────────────────────────────────────────────────────

    public JSONObject location() throws SecurityException {
        api.require(PluginPermission.LOCATION);
        LocationManager lm = (LocationManager) api.context().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return new JSONObject();
        try {
            // Only cached fixes are read and no new fix is requested, so the result can be stale;
            // GPS is tried first, then the network provider.
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // No fix from either provider gives the same empty object as a missing service, so
            // callers cannot tell the two apart.
            if (loc == null) return new JSONObject();
            JSONObject r = new JSONObject();
            try {
                r.put("lat", loc.getLatitude());
                r.put("lon", loc.getLongitude());
                r.put("alt", loc.getAltitude());
                r.put("acc", loc.getAccuracy());
                r.put("speed", loc.getSpeed());
                r.put("bearing", loc.getBearing());
                r.put("time", loc.getTime());
            } catch (JSONException ignored) {}
            return r;
        } catch (SecurityException e) {
            Logger.e("AndroidApi", "location", e);
            return new JSONObject();
        }
    }

    // ── flashlight ────────────────────────────────────────────────────────────

    public String flashlight(boolean on) throws SecurityException {
        api.require(PluginPermission.DEVICE_API);
        try {
            android.hardware.camera2.CameraManager cm =
                (android.hardware.camera2.CameraManager) api.context().getSystemService(Context.CAMERA_SERVICE);
            if (cm == null) return "no camera";
            // The first camera that reports a flash unit gets the torch request, for both on and
            // off; later cameras are never touched.
            for (String id : cm.getCameraIdList()) {
                android.hardware.camera2.CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Boolean flash = cc.get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash) {
                    cm.setTorchMode(id, on);
                    return "ok";
                }
            }
            return "no flash";
        } catch (Exception e) { return "error: " + e.getMessage(); }
    }

    // ── sensors ───────────────────────────────────────────────────────────────

    public JSONObject sensors() throws SecurityException {
        api.require(PluginPermission.SENSORS);
        SensorManager sm = (SensorManager) api.context().getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return new JSONObject();
        JSONObject result = new JSONObject();
        try {
            // Results are keyed by the numeric type constant as text, e.g. the accelerometer (type
            // 1) appears under "1".
            int[] types = {
                Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_LIGHT,
                Sensor.TYPE_PROXIMITY,
                Sensor.TYPE_PRESSURE,
                Sensor.TYPE_RELATIVE_HUMIDITY,
                Sensor.TYPE_AMBIENT_TEMPERATURE,
                Sensor.TYPE_GRAVITY,
                Sensor.TYPE_LINEAR_ACCELERATION,
                Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_STEP_COUNTER
            };
            for (int t : types) {
                Sensor s = sm.getDefaultSensor(t);
                // Sensors the device lacks are left out rather than written as null.
                if (s != null) {
                    JSONObject info = new JSONObject();
                    info.put("name", s.getName());
                    info.put("vendor", s.getVendor());
                    info.put("version", s.getVersion());
                    info.put("maxRange", s.getMaximumRange());
                    info.put("resolution", s.getResolution());
                    info.put("power", s.getPower());
                    result.put(String.valueOf(t), info);
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    // ── battery ───────────────────────────────────────────────────────────────

    public String battery() {
        try {
            IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent bi = api.context().registerReceiver(null, f);
            if (bi == null) return "{}";
            JSONObject r = new JSONObject();
            int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer percent, truncated: level 45 of scale 100 gives 45, level 2 of scale 3 gives
            // 66.
            int pct = (int)(level * 100.0 / scale);
            // Status and plugged are passed on as raw BatteryManager codes, -1 when the extra is
            // absent.
            int status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = bi.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int temp = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            int voltage = bi.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            r.put("level", pct);
            r.put("status", status);
            r.put("plugged", plugged);
            // Temperature arrives in tenths of a degree Celsius and voltage in millivolts: 285
            // becomes 28.5 and 4123 becomes 4.123.
            r.put("temp", temp / 10.0);
            r.put("voltage", voltage / 1000.0);
            return r.toString();
        } catch (Exception e) { return "{}"; }
    }

    // ── clipboard ─────────────────────────────────────────────────────────────

    public String clipboard() throws SecurityException {
        api.require(PluginPermission.CLIPBOARD);
        try {
            android.content.ClipboardManager cm =
                (android.content.ClipboardManager) api.context().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                android.content.ClipData cd = cm.getPrimaryClip();
                // Only the first clip item is read, coerced to text so non-text items such as URIs
                // still give a string.
                return cd.getItemAt(0).coerceToText(api.context()).toString();
            }
        } catch (Exception ignored) {}
        // An empty clipboard, a missing service and an error all return "".
        return "";
    }

    public void setClipboard(String text) throws SecurityException {
        api.require(PluginPermission.CLIPBOARD);
        try {
            android.content.ClipboardManager cm =
                (android.content.ClipboardManager) api.context().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                // The text goes in as a plain-text clip under a fixed label; failures below are
                // swallowed, so the caller gets no signal.
                android.content.ClipData cd = android.content.ClipData.newPlainText("jolz", text);
                cm.setPrimaryClip(cd);
            }
        } catch (Exception ignored) {}
    }

    // ── toast ─────────────────────────────────────────────────────────────────

    public String toast(String msg) {
        try {
            // Toast display needs a thread with a Looper; called from another thread it throws and
            // this returns "error".
            android.widget.Toast.makeText(api.context(), msg,
                android.widget.Toast.LENGTH_SHORT).show();
            return "ok";
        } catch (Exception e) { return "error"; }
    }

    // ── notify ────────────────────────────────────────────────────────────────

    public String notify(int id, String title, String message) throws SecurityException {
        api.require(PluginPermission.NOTIFICATION);
        // Not wrapped in try, so a failure while showing the notification reaches the caller; the
        // manifest name is passed along with the title and message.
        App.get().notifications().showPlugin(id, manifest.name, title, message);
        return "ok";
    }

    // ── device info ───────────────────────────────────────────────────────────

    public String deviceInfo() {
        // The Build values are fixed for the device; a failure partway still returns the keys
        // filled so far.
        JSONObject j = new JSONObject();
        try {
            j.put("model", Build.MODEL);
            j.put("manufacturer", Build.MANUFACTURER);
            j.put("brand", Build.BRAND);
            j.put("device", Build.DEVICE);
            j.put("product", Build.PRODUCT);
            j.put("board", Build.BOARD);
            j.put("hardware", Build.HARDWARE);
            j.put("fingerprint", Build.FINGERPRINT);
            j.put("release", Build.VERSION.RELEASE);
            j.put("sdk", Build.VERSION.SDK_INT);
            j.put("abi", SysUtils.abi());
            j.put("cores", SysUtils.cpuCores());
            j.put("totalMem", SysUtils.totalMem());
        } catch (Exception ignored) {}
        return j.toString();
    }

    public String networkInfo() {
        JSONObject j = new JSONObject();
        try {
            // Keys are filled in order, so the first exception drops every later key from the
            // result.
            j.put("online", NetUtils.isOnline(api.context()));
            j.put("wifi", NetUtils.isWifi(api.context()));
            j.put("mobile", NetUtils.isMobile(api.context()));
            j.put("ssid", NetUtils.wifiSsid(api.context()));
            j.put("localIp", NetUtils.localIp());
            j.put("carrier", NetUtils.carrier(api.context()));
        } catch (Exception ignored) {}
        return j.toString();
    }

    public String storageInfo() {
        JSONObject j = new JSONObject();
        try {
            // Figures cover the shell home directory and the external storage root, each through
            // the same SysUtils calls.
            java.io.File home = com.lorvano.terminal.shell.ShellEnvironment.homeDir();
            j.put("homeTotal", SysUtils.totalStorage(home));
            j.put("homeFree", SysUtils.freeStorage(home));
            j.put("sdTotal", SysUtils.totalStorage(android.os.Environment.getExternalStorageDirectory()));
            j.put("sdFree", SysUtils.freeStorage(android.os.Environment.getExternalStorageDirectory()));
        } catch (Exception ignored) {}
        return j.toString();
    }

    @Override public String typeId() { return TYPE_DEVICE_API; }
}
