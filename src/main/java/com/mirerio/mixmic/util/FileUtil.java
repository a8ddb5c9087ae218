package com.mirerio.mixmic.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	// 取URL中最后一个/之后的文件名（不含参数），没有文件名时返回""
	public static String getFileNameFromUrl(String url) {
		if (url == null)
			return "";
		int q = url.indexOf('?');
		if (q >= 0)
			url = url.substring(0, q);
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static boolean IsFileExists(String path) {
		return new File(path).exists();
	}

	// 解压zip文件到指定目录
	public static void unzip(String zipPath, String destDir) throws IOException {
		File dir = new File(destDir);
		dir.mkdirs();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				File f = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					int n;
					while ((n = zis.read(buf)) != -1)
						out.write(buf, 0, n);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	// 递归删除目录及其中的文件
	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteDirectory(f);
				else
					f.delete();
			}
		}
		return dir.delete();
	}

	// 将assets中的文件复制到destPath
	public static boolean CopyAssetsFile(String destPath, String assetName, Context context) {
		try {
			File dest = new File(destPath);
			dest.getParentFile().mkdirs();
			InputStream in = context.getAssets().open(assetName);
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (IOException e) {
			Util.LogD(e.getMessage());
			return false;
		}
	}

	// 创建应用用到的目录
	public static void InitDefaultDirs() {
		String[] dirs = { Constant.ROOT_IMG_SRC, Constant.ROOT_CACHE_SRC, ConfigUtil.SAVE_PATH, ConfigUtil.SAVE2_PATH,
				ConfigUtil.SDCARD_IMAGE_DIR, ConfigUtil.SDCARD_GONGGAO_PAGE_DIR, Constant.ROOT_SRC + "/download/",
				ConfigUtil.GetDocumentAbsPath(), ConfigUtil.GetVideoAbsPath() };
		for (String dir : dirs)
			new File(dir).mkdirs();
	}
}
