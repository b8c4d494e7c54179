/*
 * Derives a device identity from an MD5 of the Android secure ID and a timestamp, stores it as an
 * encrypted JSON key file, and serves the values from static fields. On the first construction in
 * a process (while s_MacAddress is null), the constructor checks external storage and reconciles
 * two copies of the key file: one in the app's files directory and one under the directory
 * getSavePath picks. It then loads the inside copy through initHardIDInfo.
 * onRequestPermissionExternalStorage repeats the reconciliation once a storage permission answer
 * is known. Each written file holds the 32-byte salt followed by the hex ciphertext, and a file
 * read puts its salt into the shared s_Salt used for decryption.
 */
package com.uc108.mobile.mdevicebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.uc108.mobile.mdevicebase.struct.HardwareInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Identification {
	/**
	 * Its length sets the width that getHardID pads or trims every identifier to.
	 */
	private String DefaultHardID = "0000000000000000000000000000000";

	/**
	 * JSON keys of the key file, one per HardwareInfo field; plugin_e is read with optString so
	 * files lacking it still load.
	 */
	private final static String ACCOUNTKEY_KEY_MACADDRESS="plugin_a";
	private final static String ACCOUNTKEY_KEY_DEVICEID="plugin_b";
	private final static String ACCOUNTKEY_KEY_ANDROIDID="plugin_c";
	private final static String ACCOUNTKEY_KEY_HALLUNIQUE="plugin_d";
	private final static String ACCOUNTKEY_KEY_NEWDEVICEID = "plugin_e";

	/**
	 * Static, so every instance shares the value loaded or generated by the first one.
	 */
	private static String newDeviceID = "";

	/**
	 * Folder relative to the save path; it is used only when the login flag given to the
	 * constructor is set, otherwise the package name forms the folder.
	 */
	private static String s_AccountKeyFolder =".cf/.adder";
	private static String s_AccountKeyFileName ="sysconfig.akf";
	private static String s_MacAddress;
	private static String s_DeviceID;
	private static String s_AndroidID;
	private static String s_HallUniqueID;
	private final static boolean needEncrypt=true;
	/**
	 * Shared by readFile, which overwrites it with the first 32 bytes of a file, and by encrypt,
	 * which creates one only if none exists. A file written after a read therefore reuses the salt
	 * that was read.
	 */
	private static byte[] s_Salt= null;
	private final static String s_saftyCode="YOUR_SAFETY_CODE";
	private static boolean useFacebookLogon = true;

	private Context m_Context = null;
	private final static String GAME_ENTRY = "dallalia";
	public Identification(Context context, boolean facebookLogin) {
		try {
			m_Context = context;
			useFacebookLogon = facebookLogin;

			// Limits the file setup to once per process; exceptions are swallowed, so the getters
			// can return null afterwards.
			if(s_MacAddress == null) {
				// Must be set before the file work, because getSavePath, behind
				// getAccountKeyFilePath, branches on it.
				mExternalStorageWriteable = checkExternalStorage(context);
				prepareHardwareIDInfoFiles();
				initHardIDInfo();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	static public int checkSelfPermission(Context context, String permission)
	{
		if (null == context)
		{
			return PackageManager.PERMISSION_DENIED;
		}
		return ContextCompat.checkSelfPermission(context, permission);
	}

	static public void requestPermissions(Activity activity, String[] permissions, int request_code)
	{
		ActivityCompat.requestPermissions(activity, permissions, request_code);
	}

	/**
	 * Returns the grant result of the first matching entry, and false if the permission is not in
	 * the array; both arrays are indexed in parallel.
	 */
	static public boolean checkPermissionResult(String permission, String[] permissions, int[] grantResults)
	{
		for(int i=0; i<permissions.length; i++)
		{
			if(permissions[i].equals(permission))
			{
				return grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
		}
		return false;
	}

	static public boolean checkExternalStorage(Context context) {
		try {
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}catch(Exception e) {
			return false;
		}
	}

	/**
	 * An existing outside copy wins and only fills a missing inside copy; otherwise the inside
	 * copy is generated if absent and then copied outside.
	 */
	private void prepareHardwareIDInfoFiles() {
		if (isFileExist(getAccountKeyFilePath())) {
			if (!isFileExist(getAccountKeyFilePathInside())) {
				copyFile(getAccountKeyFilePath(), getAccountKeyFilePathInside());
			}
		}
		else {
			if (!isFileExist(getAccountKeyFilePathInside())) {
				HardwareInfo hardwareinfo = generateHardwareInfo();
				createAccountKeyFileByHardware(hardwareinfo);
			}
			makeAccountKeyDir();
			copyFile(getAccountKeyFilePathInside(), getAccountKeyFilePath());
		}
	}

	/**
	 * If the permission is granted with goautokd, the inside copy takes priority and is pushed
	 * outside; if granted without it, the outside copy takes priority. If denied, the code only
	 * ensures an inside copy exists. In every case the values are reloaded afterwards.
	 */
	public void onRequestPermissionExternalStorage(boolean granted, boolean goautokd) {
        if(granted) {
            if(goautokd) {
                if(isFileExist(getAccountKeyFilePathInside())) {
                    makeAccountKeyDir();
                    copyFile(getAccountKeyFilePathInside(), getAccountKeyFilePath());
                }
                else
                {
                    if(isFileExist(getAccountKeyFilePath())) {
                        copyFile(getAccountKeyFilePath(), getAccountKeyFilePathInside());
                    }
                }
            }
            else {
                if(isFileExist(getAccountKeyFilePath()))
                {
                    copyFile(getAccountKeyFilePath(), getAccountKeyFilePathInside());
                }
                else {
                    if (isFileExist(getAccountKeyFilePathInside())) {
                        makeAccountKeyDir();
                        copyFile(getAccountKeyFilePathInside(), getAccountKeyFilePath());
                    }
                }
            }
        }
        else {
            if (!isFileExist(getAccountKeyFilePathInside())) {
                HardwareInfo hardwareinfo = generateHardwareInfo();
                createAccountKeyFileByHardware(hardwareinfo);
            }
        }

        initHardIDInfo();
	}

	private HardwareInfo generateHardwareInfo() {
		// Set first because getMacAddressInternal and getDeviceIdInternal return s_AndroidID, so
		// all three hold the same 31-character hash prefix.
		s_AndroidID = getAndroidIdInternal();
		newDeviceID = getNewDeviceIDInternal();

		HardwareInfo info = new HardwareInfo();
		info.androidID = s_AndroidID;
		info.macAddress = getMacAddressInternal();
		info.deviceID = getDeviceIdInternal();
		info.hallUniqueID = getHallUniqueIDInternal();
		info.newDeviceID = newDeviceID;

		Log.i("HardwareInfo", String.format("generateHardwareInfo, androidID: %s macAddress: %s", info.androidID, info.macAddress));

		Log.i("HardwareInfo", String.format("generateHardwareInfo, newDeviceID: %s", info.newDeviceID));
		return info;
	}

	private void createAccountKeyFileByHardware(HardwareInfo hardwareInfo) {
		try {
			JSONObject obj = new JSONObject();
			obj.put(ACCOUNTKEY_KEY_MACADDRESS, hardwareInfo.macAddress);
			obj.put(ACCOUNTKEY_KEY_DEVICEID, hardwareInfo.deviceID);
			obj.put(ACCOUNTKEY_KEY_ANDROIDID, hardwareInfo.androidID);
			obj.put(ACCOUNTKEY_KEY_HALLUNIQUE, hardwareInfo.hallUniqueID);
			obj.put(ACCOUNTKEY_KEY_NEWDEVICEID, hardwareInfo.newDeviceID);

			String jsonStr = obj.toString();
			produceKeyFile(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void produceKeyFile(String jsonStr) {
		if (jsonStr != null) {
			// Both copies are written, by writeFile.
			writeFile(encrypt(jsonStr), needEncrypt);
		}
	}

	/**
	 * Construction does all the loading through the initializer block. The requested path is tried
	 * first. If it is unreadable the other copy is loaded and copied over it, and a missing pair
	 * is first regenerated from the hardware; with no other copy the regenerated one is loaded.
	 */
	public HardwareInfo getHardwareInfoByAccountKeyFile(final String path) {
		// The anonymous subclass fills its own fields from inside init, so the caller receives an
		// already loaded object; a bare newDeviceID there resolves to the inherited field, not the
		// static one.
		return new HardwareInfo() {
			{
				init();
			}

			void init() {
				if(loadFile(path)) {
					return;
				}
				String akfPath = getAccountKeyFilePath();
				String akfPathInside = getAccountKeyFilePathInside();

				// Only when neither copy exists; writeFile then writes both locations.
				if (!isFileExist(akfPath) && !isFileExist(akfPathInside)) {
					createAccountKeyFileByHardware(generateHardwareInfo());
				}
				if (akfPath.equals(path)) {
					if (loadFile(akfPathInside)) {
						copyFile(akfPathInside, path);
					}
					return;
				}
				if (akfPathInside.equals(path)) {
					if (loadFile(akfPath)) {
						copyFile(akfPath, path);
					} else {
						// No outside copy: the inside file, regenerated above, is the one to load
						loadFile(path);
					}
				}
			}

			boolean loadFile(String src_path) {
				// Reading with the salt replaces s_Salt with this file's leading 32 bytes, which
				// the following dencrypt then uses.
				String jsonStr = readFile(src_path, needEncrypt);
				if (jsonStr != null) {
					jsonStr = dencrypt(jsonStr);
					try {
						JSONObject obj = new JSONObject(jsonStr);
						macAddress = obj.getString(ACCOUNTKEY_KEY_MACADDRESS);
						deviceID = obj.getString(ACCOUNTKEY_KEY_DEVICEID);
						androidID = obj.getString(ACCOUNTKEY_KEY_ANDROIDID);
						hallUniqueID = obj.getString(ACCOUNTKEY_KEY_HALLUNIQUE);
						newDeviceID = obj.optString(ACCOUNTKEY_KEY_NEWDEVICEID);
						// A missing new ID is filled from the current Android ID hash, but nothing
						// is written back here; initHardIDInfo does that when needed.
						if (newDeviceID == null || newDeviceID.isEmpty()) {
							newDeviceID = getNewDeviceIDInternal();
						}
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached when the text does not parse, including when decryption failed and
					// the hex was passed through. The file is deleted so it is regenerated on a
					// later load.
					File f = new File(src_path);
					f.delete();
					Log.e("HardwareInfo", (src_path + " deleted!"));
				}
				return false;
			}
		};
	}

	private String encrypt(String jsonStr) {
		if (needEncrypt) {
			try {
				if (s_Salt == null)
					s_Salt = AESUtils.createSalt();
				// The key comes from s_saftyCode plus the salt; if anything throws, the JSON is
				// returned unchanged and written in plain form.
				byte[] encryptByte = AESUtils.encrypt(AESUtils.getRawKey(s_saftyCode, s_Salt), jsonStr.getBytes());
				jsonStr = AESUtils.toHex(encryptByte);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jsonStr;
	}

	private String dencrypt(String jsonStr) {
		if (needEncrypt) {
			try {
				// Depends on s_Salt having been set by the readFile that produced this text.
				byte[] dencryptByte = AESUtils.decrypt(AESUtils.getRawKey(s_saftyCode, s_Salt), AESUtils.toByte(jsonStr));
				jsonStr = new String(dencryptByte);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jsonStr;
	}

	private static String readFile(String src, boolean withSalt) {
		File f = null;
		String data = null;
		FileInputStream fi = null;
		try {
			f = new File(src);
			fi = new FileInputStream(f);
			// The salt is taken off the front first, so buffer holds only the hex text that
			// follows it.
			if (withSalt) {
				s_Salt = new byte[32];
				fi.read(s_Salt);
			}
			byte[] buffer = new byte[fi.available()];
			fi.read(buffer);
			data = new String(buffer);
		} catch (IOException e) {
			// A missing file lands here and yields null, which loadFile treats as a failed load.
			e.printStackTrace();
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Overwrites the inside copy, then the outside one; each has its own try, so a failure on one
	 * still lets the other be written.
	 */
	private void writeFile(String data, boolean withSalt) {
		if (data == null)
			return;

		try {
			File f = new File(getAccountKeyFilePathInside());
			if (!f.exists())
				f.createNewFile();

			FileOutputStream fo = new FileOutputStream(f);
			if (withSalt && s_Salt != null)
				fo.write(s_Salt);
			fo.write(data.getBytes());
			fo.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		try {
			File f = new File(getAccountKeyFilePath());
			if (!f.exists())
				f.createNewFile();

			FileOutputStream fo = new FileOutputStream(f);
			if (withSalt && s_Salt != null)
				fo.write(s_Salt);
			fo.write(data.getBytes());
			fo.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isFileExist(String filename) {
		try {
			if (filename != null) {
				File f = new File(filename);
				return f.exists();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public Bundle applicationMetaData() {
		try {
			return m_Context.getPackageManager().getApplicationInfo(
					m_Context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Fallback when the package lookup fails, so callers can read defaults from it.
		return new Bundle();
	};

	public boolean gameDebugMode() {
		Bundle metaData = applicationMetaData();
		return metaData.getBoolean("GameDebugMode", false);
	};

	/**
	 * True only when the manifest flag GameDebugMode is set and DebugConfig's EnvironmentType is 1
	 * or absent.
	 */
	private boolean isGameDebugMode() {
		boolean debugmode = false;
		if (gameDebugMode()) {
			try {
				SharedPreferences debugConfig = m_Context.getApplicationContext()
						.getSharedPreferences("DebugConfig", Context.MODE_PRIVATE);
				debugmode = debugConfig.getInt("EnvironmentType", 1) == 1;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return debugmode;
	};

	public String gameEntry() {
		Bundle metaData = applicationMetaData();
		return metaData.getString("GameEntry", GAME_ENTRY);
	}

	// default path
	public String getWritablePath() {
		return m_Context.getFilesDir().getAbsolutePath();
	}

	private static boolean mExternalStorageWriteable;

	/**
	 * Returns the path for an existing writable directory or one it could create, and ""
	 * otherwise, which getSavePath checks for.
	 */
	private static String checkPath(String path) {
		File dir = new File(path);
		if (dir.exists())
			return dir.canWrite() ? path : "";

		return (dir.mkdir() || dir.mkdirs()) ? path : "";
	}

	/**
	 * With external storage mounted, it tries <external>/.cf in debug mode or
	 * <external>/Android/data/.cf otherwise. It then falls back to the app's external files dir
	 * (with /Debug in debug mode) and finally to the internal files dir. For example, a non-debug
	 * root /storage/emulated/0 gives a key file at
	 * /storage/emulated/0/Android/data/.cf/.cf/.adder/sysconfig.akf.
	 */
	public String getSavePath() {
		String path = null;
		if (mExternalStorageWriteable) {
			File dir = Environment.getExternalStorageDirectory();

			File savedir = isGameDebugMode() ? dir : new File(dir, "Android/data");
			path = savedir.getAbsolutePath() + "/.cf";
			path = checkPath(path);
			if(path.isEmpty()) {
				File externalDir = m_Context.getExternalFilesDir(null);
				if(externalDir != null) {
					if(isGameDebugMode()) {
						path = externalDir.getAbsolutePath() + "/Debug";
					}
					else {
						path = externalDir.getAbsolutePath();
					}

				}
				else {
					path = getWritablePath();
				}
			}
		}
		else {
			ArrayList<String> devMountList = getDevMountList();
			String devPath = null;
			// Keeps overwriting devPath, so the last writable mount in the list wins.
			for (String mountPath : devMountList)
			{
				File file = new File(mountPath);
				if (file.isDirectory() && file.canWrite()) {
					devPath = file.getAbsolutePath();
				}
			}
			if (devPath != null) {
				File file = new File(devPath);
				path = file.getAbsolutePath();
			}
			else {
				path = getWritablePath();
			}
		}

		return path;
	}

	/**
	 * Splits the file on single spaces and takes the token two places after each dev_mount. For
	 * example, "dev_mount sdcard /mnt/sdcard auto" yields /mnt/sdcard, which is kept only if it
	 * exists.
	 */
	private static ArrayList<String> getDevMountList() {
		String content = readFile("/etc/vold.fstab");
		if (content == null) {
			return new ArrayList<String>();
		}
		String[] toSearch = content.split(" ");
		ArrayList<String> out = new ArrayList<String>();
		for (int i = 0; i < toSearch.length; i++) {
			if(toSearch[i].contains("dev_mount")){

				if(new File(toSearch[i + 2]).exists()){
					out.add(toSearch[i + 2]);
				}
			}
		}
		return out;
	}

	private static String readFile(String src) {
		File f = null;
		String data = null;
		FileInputStream fi = null;
		try {
			f = new File(src);
			fi = new FileInputStream(f);
			byte[] buffer = new byte[fi.available()];
			fi.read(buffer);
			data = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Needed before copying outside, since copyFile does not create the target's parent
	 * directories.
	 */
	private void makeAccountKeyDir() {
		String akf_dir = getAccountKeyDir();
		if (akf_dir != null) {
			File file = new File(akf_dir);
			if(!file.exists()) {
				file.mkdirs();
			}
		}
	}

	private String getAccountKeyDir() {
		String folder = getSavePath();
		if (folder != null) {
			folder += "/" + getAccountKeyFolder();
		}
		return folder;
	}

	private String getAccountKeyFolder() {
		if(useFacebookLogon)
			return s_AccountKeyFolder;
		else
			return ".cf/." + m_Context.getPackageName();
	}

	private String getAccountKeyFileName() {
		return s_AccountKeyFileName;
	}

	public String getAccountKeyFilePath() {
		String filepath = getAccountKeyDir();
		if (filepath != null) {
			filepath += "/" + getAccountKeyFileName();
		}
		return filepath;
	}

	/**
	 * The files directory plus sysconfig.akf, or null if the files directory cannot be obtained.
	 */
	public String getAccountKeyFilePathInside() {
		String filepath = null;
		try{
			filepath = m_Context.getFilesDir().getAbsolutePath();

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (filepath != null) {
			filepath += "/" + getAccountKeyFileName();
		}
		return filepath;
	}

	/**
	 * Overwrites the target; returns false if the source is missing or the copy throws.
	 */
	private boolean copyFile(String source, String target) {
		try {
			File f = new File(source);
			if (f.exists()) {
				try (InputStream is = new FileInputStream(source);
					 FileOutputStream fos = new FileOutputStream(target)) {
					byte [] buffer = new byte[1024];
					int read = -1;
					while ((read = is.read(buffer)) != -1) {
						fos.write(buffer, 0, read);
					}
					fos.flush();
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads the inside copy, reconciling with the outside one first, and caches every field in the
	 * statics.
	 */
	private void initHardIDInfo() {
		try {
			HardwareInfo info = getHardwareInfoByAccountKeyFile(getAccountKeyFilePathInside());
			s_AndroidID = info.androidID;
			s_MacAddress = info.macAddress;
			s_DeviceID = info.deviceID;
			s_HallUniqueID = info.hallUniqueID;
			newDeviceID = info.newDeviceID;
			// If the loaded new ID is empty, it is regenerated and the file rewritten with the
			// other values unchanged.
			if (newDeviceID == null || newDeviceID.isEmpty()) {
				newDeviceID = getNewDeviceIDInternal();
				info.newDeviceID = newDeviceID;

				JSONObject obj = new JSONObject();
				obj.put(ACCOUNTKEY_KEY_MACADDRESS, info.macAddress);
				obj.put(ACCOUNTKEY_KEY_DEVICEID, info.deviceID);
				obj.put(ACCOUNTKEY_KEY_ANDROIDID, info.androidID);
				obj.put(ACCOUNTKEY_KEY_HALLUNIQUE, info.hallUniqueID);
				obj.put(ACCOUNTKEY_KEY_NEWDEVICEID, info.newDeviceID);

				String jsonStr = obj.toString();
				produceKeyFile(jsonStr);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getMacAddress() {
		return s_MacAddress;
	}

	public String getDeviceId() {
		return s_DeviceID;
	}

	public String getAndroidId() {
		return s_AndroidID;
	}

	public String getHallUniqueID() {
		return s_HallUniqueID;
	}

	private String getMacAddressInternal() {
		return getAndroidId();
	}

	private String getDeviceIdInternal() {
		return getAndroidId();
	}

	private String getAndroidIdInternal() {
		return getUniqueID();
	}

	/**
	 * MD5 hex is 32 characters; this keeps the first 31.
	 */
	private String getUniqueID() {
        String md5ID = getNewDeviceIDInternal();
        return md5ID.substring(0, 31);
    }

    private String getNewDeviceIDInternal() {
		String androidID = "NULL";
		try {
			androidID = Settings.Secure.getString(m_Context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Hashing "NULL" when no Android ID is available still yields a 32-character hex string.
		if (androidID == null) {
			androidID = "NULL";
		}

		return md5(androidID);
	}

	private String getHallUniqueIDInternal() {
		// A millisecond timestamp taken at generation; it stays fixed once stored in the key file.
		return String.valueOf(System.currentTimeMillis());
	}

	public String getNewDeviceID() {
		// Lazily derived if nothing was loaded, for example before the constructor ran.
		if (newDeviceID == null || newDeviceID.isEmpty()) {
			newDeviceID = getNewDeviceIDInternal();
		}
		return newDeviceID;
	}

	public String getImsi() {
		return getAndroidId();
	}

	public Object getSPN() {

        // The returned object's fields are empty and reachable only by reflection.
        return new Object()
        {
            String simOperator = "";
            String simOperatorName = "";
        };
	}

	public String getSimSerialNumber() {
		return getAndroidId();
	}

	@Deprecated
	public String getLine1Number() {
		return getAndroidId();
	}

	/**
	 * Uses the first non-empty value in the chain, then fits it to DefaultHardID's length. A
	 * longer value is cut to one character less than that length. A shorter one, such as a
	 * 13-digit timestamp, gets '0' appended until the lengths match.
	 */
	public String getHardID() {
		String mac = DefaultHardID;
		mac = getMacAddress();
		if (mac == null || mac.isEmpty()) {
			mac = getDeviceId();
			if (mac == null || mac.isEmpty()) {
				mac = getImsi();
				if (mac == null || mac.isEmpty()) {
					mac = getSimSerialNumber();
					if (mac == null || mac.isEmpty()) {
						mac = getHallUniqueID();
						if (mac == null || mac.isEmpty()) {
							mac = DefaultHardID;
						}
					}
				}
			}
		}
		if (mac.length() > DefaultHardID.length()) {
			mac = mac.substring(0, DefaultHardID.length() - 1);
		}
		else {
			int n = DefaultHardID.length() - mac.length();
			for (int i = 0; i < n; i++) {
				mac += "0";
			}
		}
		return mac;
	}

	private String md5(String text) {
    	MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md = null;
        }

		md.update(text.getBytes(), 0, text.length());
		byte[] md5Digest= md.digest();
		int i;
		StringBuffer buf = new StringBuffer();
		for (int offset = 0; offset < md5Digest.length; offset++) {
			i = md5Digest[offset];
			// Turns the signed byte into 0 to 255, so -1 becomes 255 and prints as ff.
			if (i < 0)
				i += 256;
			// Pads single hex digits, so 10 prints as 0a and each byte gives exactly two
			// characters.
			if (i < 16)
				buf.append("0");
			buf.append(Integer.toHexString(i));
		}
		return buf.toString().toUpperCase(Locale.getDefault());
	}
}
