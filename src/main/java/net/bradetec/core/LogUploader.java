/*
 * Uploads one file from a path as a raw POST body, signed with the current account's token, and
 * hands the JSON reply to a callback once the background work is done. The static start method
 * keeps one current task: it cancels any previous task and detaches its callback before launching
 * a new one on the shared thread pool. Any failure, from building the request to parsing the JSON,
 * yields a null result.
 */
package net.bradetec.core;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import net.bradetec.AccountManager;
import net.bradetec.util.Logger;

public class LogUploader extends AsyncTask {

		private static LogUploader instance;

		public UploadCallback callback;
		
		@Override
		protected Object doInBackground(Object[] params) {
			return upload((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliver((JSONObject)result);
		}

		/**
		 * Only the first argument is used; an empty path skips the request and returns null.
		 */
		protected JSONObject upload(String... url) {
			JSONObject ret = null;
			try {
				String path = url[0];

				if (!TextUtils.isEmpty(path)) {
					File f = new File(path);
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost("https://upload.example/life/dbg/log");
					post.addHeader("sig", AccountManager.getInstance().getCurrentAccount().token);
					post.setEntity(new FileEntity(f, "binary/octet-stream"));
					HttpResponse resp = client.execute(post);

					BufferedReader r = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
					StringBuilder total = new StringBuilder();
					try {
						String line = r.readLine();
						total.append(line).append("\n");
						while ((line = r.readLine()) != null) {
							total.append(line).append("\n");
						}
					} finally {
						r.close();
					}
					String str = total.toString();
					Logger.info("upload", str);
					ret = new JSONObject(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		protected void deliver(JSONObject result) {
			if (callback != null) callback.onResult(result);
		}

		public void setCallback(UploadCallback callback) {
			this.callback = callback;
		}
		
		public static void start(String path, UploadCallback callback) {
			if (!TextUtils.isEmpty(path)) {
				if (instance != null) {
					instance.cancel(true);
					// Detaching the callback keeps a superseded upload from reporting to the new
					// caller even if it completes.
					instance.setCallback(null);
				}
				instance = new LogUploader();
				instance.setCallback(callback);
				instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { path });
			}
		}
		
		/**
		 * Clearing the reference lets the next start create a task without cancelling anything.
		 */
		public static void cancelCurrent() {
			if (instance != null) {
				instance.cancel(true);
				instance.setCallback(null);
				instance = null;
			}
		}
		
	}
