package jp.valdelix.sdk.common.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * Ad files (templates, images, movies) cached in the folder "valdelix" of the app's cache
 * folder. getFile answers from the cache while a file is younger than the expire term, else
 * downloads it on a worker thread. Handlers are called on the main looper.
 */
public class StorageFileManager {

	public interface StorageManagerHandler {
		/** @param localPath absolute path of the complete local file */
		public void onFinished(String url, String localPath);

		public void onFailed(String url, Exception e);
	}

	private static final String DIR_NAME = "valdelix";

	private static StorageFileManager instance = null;

	/** Seconds a cached file stays fresh; default 3 days. */
	private static volatile long cacheExpireTerm = 259200L;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private StorageFileManager() {
	}

	/**
	 * Creates the cache folder and the instance; does nothing when done before or before
	 * ValdelixSettings.init.
	 */
	public static synchronized void Initialize() {
		if (instance == null && ValdelixSettings.getContext() != null) {
			File dir = new File(getCacheDirPath());
			if (dir.isDirectory() || dir.mkdirs()) {
				instance = new StorageFileManager();
			}
		}
	}

	/** @return the instance, or null while Initialize has not succeeded */
	public static synchronized StorageFileManager getInstance() {
		return instance;
	}

	/** @return the absolute cache folder, without a trailing separator */
	public static String getCacheDirPath() {
		return new File(ValdelixSettings.getContext().getCacheDir(), DIR_NAME).getAbsolutePath();
	}

	/** @return the absolute cache folder, with a trailing separator */
	public static String getCacheDir() {
		return getCacheDirPath() + "/";
	}

	public static void setCacheExpireTerm(long seconds) {
		cacheExpireTerm = seconds;
	}

	/** The files lie in the app's private cache, which the media scanner does not index. */
	public static boolean IsDebug() {
		return false;
	}

	/**
	 * @param path path below the cache folder with a leading "/", e.g. "/movie/a.mp4"
	 * @return true if that file is in the cache (files appear only when complete)
	 */
	public static boolean checkStoragefile(String path) {
		File file = new File(getCacheDirPath() + path);
		return file.isFile() && file.length() > 0;
	}

	/**
	 * Answers handler.onFinished(url, absolute path) for the file at relativePath below the cache
	 * folder, downloading url there first unless a fresh copy is cached; answers onFailed(url, e)
	 * on any error. A null relativePath means the last segment of url.
	 */
	public static void getFile(final String url, final String relativePath, final StorageManagerHandler handler) {
		Initialize();
		if (getInstance() == null) {
			post(handler, url, null, new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = (relativePath != null) ? relativePath : url.substring(url.lastIndexOf("/") + 1);
					File target = new File(getCacheDirPath(), path);
					if (!(target.isFile() && System.currentTimeMillis() - target.lastModified() < cacheExpireTerm * 1000L)) {
						download(url, target);
					}
					post(handler, url, target.getAbsolutePath(), null);
				} catch (Exception e) {
					LogUtils.debug("getFile failed: " + url);
					post(handler, url, null, e);
				}
			}
		}).start();
	}

	/** Downloads into a temporary file beside target and renames it, so target is never partial. */
	private static void download(String url, File target) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(ValdelixSettings.getConnectionTimeout());
		con.setReadTimeout(ValdelixSettings.getSocketTimeout());
		File tmp = null;
		try {
			int status = con.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			target.getParentFile().mkdirs();
			tmp = File.createTempFile("download", ".tmp", target.getParentFile());
			InputStream in = con.getInputStream();
			try {
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (!tmp.renameTo(target)) {
				throw new IOException("cannot write " + target);
			}
			tmp = null;
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
			con.disconnect();
		}
	}

	private static void post(final StorageManagerHandler handler, final String url, final String localPath, final Exception e) {
		if (handler == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (e == null) {
					handler.onFinished(url, localPath);
				} else {
					handler.onFailed(url, e);
				}
			}
		});
	}
}
