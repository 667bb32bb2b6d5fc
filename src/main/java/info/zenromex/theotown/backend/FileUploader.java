/*
 * Keeps a queue of local files and uploads them one at a time to a fixed file server. addFile
 * hashes each file with MD5 and queues it under the name role/filename. scheduleTask takes the
 * head of the queue, asks the "upload_request" service for a file id and key, and then streams the
 * file as a multipart POST. Each outcome calls scheduleTask or retry, which chains the next upload
 * until the queue is empty. Every change to the queue and to taskIsRunning happens while holding
 * the lock on pendingFiles.
 */
package info.zenromex.theotown.backend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class FileUploader {
	
	/**
	 * Two entries are equal when their names match, so queueing the same role and file name again
	 * replaces the older entry.
	 */
	private class PendingFile {
		File file;
		String role;
		String name;
		String md5;
		int size;
		/**
		 * Counts failed attempts and is raised only in retry.
		 */
		int tries;
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof PendingFile) {
				PendingFile other = (PendingFile) obj;
				return other.name.equals(name);
			}
			return false;
		}
	}
	
	private String protocoll;
	private String host;
	private int port;
	/**
	 * True while a chain of uploads is active, which keeps appendPendingFile from starting a
	 * second chain.
	 */
	private boolean taskIsRunning;
	private final List<PendingFile> pendingFiles = new ArrayList<PendingFile>();
	
	public FileUploader() {
		protocoll = "https";
		host = "files.example";
		port = 443;
	}
	
	/**
	 * Returns false when the file cannot be read for hashing or is empty. Role "maps" and file
	 * "a.png" give the name "maps/a.png".
	 */
	public boolean addFile(String role, File file) {
		String md5;
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			byte[] bytes = Hashing.md5(is);
			md5 = Hex.bin2hex(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		PendingFile pendingFile = new PendingFile();
		pendingFile.file = file;
		pendingFile.role = role;
		pendingFile.name = role + "/" + file.getName();
		pendingFile.md5 = md5;
		pendingFile.size = (int) file.length();
		if(pendingFile.size == 0)
			return false;
		
		appendPendingFile(pendingFile);
		
		return true;
	}
	
	/**
	 * Removing first moves an existing equal entry to the end instead of queueing it twice.
	 */
	private void appendPendingFile(PendingFile pendingFile) {
		synchronized(pendingFiles) {
			// Do not make duplicates and leave elements at the end
			pendingFiles.remove(pendingFile);
			pendingFiles.add(pendingFile);
			if(!taskIsRunning)
				scheduleTask();
		}
	}
	
	/**
	 * After the increment, a file whose tries exceeds 3 is dropped, and so is one whose name was
	 * queued again meanwhile. Otherwise it goes to the front and is tried next. Tries goes from 0
	 * to 1, 2 and 3 with a requeue each time, and reaches 4, the drop, on the fourth failure.
	 * Either way the chain continues.
	 */
	private void retry(PendingFile pendingFile) {
		synchronized(pendingFiles) {
			pendingFile.tries++;
			if(pendingFile.tries > 3 || pendingFiles.contains(pendingFile)) {
				scheduleTask();
			}
			else {
				// try again
				pendingFiles.add(0, pendingFile);
				scheduleTask();
			}
		}
	}
	
	/**
	 * Java locks are re-entrant, so this can be called from appendPendingFile and retry while they
	 * hold the lock. An empty queue ends the chain by clearing taskIsRunning.
	 */
	private void scheduleTask() {
		synchronized(pendingFiles) {
			if(pendingFiles.isEmpty()) {
				taskIsRunning = false;
				return;
			}
			final PendingFile pendingFile = pendingFiles.remove(0);
			taskIsRunning = true;
			
			Service service = new Service("upload_request");
			Backend.Task task = service.buildTask(service.buildRequest("upload file").put("name", pendingFile.name).put("size", pendingFile.size).put("md5", pendingFile.md5).build(), new Service.Handler() {
				@Override
				public void onSuccess(JSONObject answer) {
					// The id and key from the reply, together with the current user's id, form the
					// query of the upload URL.
					int fileId = answer.optInt("file id");
					String key = answer.optString("key");
					
					try {
						InputStream is = new BufferedInputStream(new FileInputStream(pendingFile.file));
						
						boolean success = primitiveStreamUpload("upload_file?id=" + fileId + "&user_id=" + Backend.getInstance().getUser().getId() + "&key=" + key, pendingFile.name, is, pendingFile.size);
						if(success)
							scheduleTask();
						else
							retry(pendingFile);
					}
					catch (IOException e) {
						e.printStackTrace();
						// A file that cannot be opened is dropped without a retry.
						scheduleTask();
					}
				}
				
				@Override
				public void onFailure(JSONObject answer) {
					Gdx.app.error("FileUploader", answer.toString());
					retry(pendingFile);
				}
			});
			Backend.getInstance().addTask(task);
		}
	}
	
	/**
	 * Returns true only when the reply is JSON with status "success". Any exception gives false.
	 * filestream is closed in every case, and the name is written into the header unescaped.
	 */
	public boolean primitiveStreamUpload(String script, String name, InputStream filestream, int filesize) {
		OutputStream os = null;
		InputStream is = null;
		
		Gdx.app.debug("FileUploader", "Uploading " + name + "... (" + filesize + " bytes)");
		long ms = TimeUtils.millis();
		
		try {
			URL url = new URL(protocoll + "://" + host + ":" + port + "/" + script);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			
			String message1 = "-----------------------------4664151417711\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: image/jpeg\r\n\r\n";
			String message2 = "\r\n-----------------------------4664151417711--\r\n";
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------4664151417711");
			conn.setRequestProperty("Content-Length", String.valueOf((message1.length() + message2.length() + filesize)));
			os = conn.getOutputStream();
			
			os.write(message1.getBytes());
			int index = 0;
			int size = filesize;
			byte[] buf = new byte[4096];
			// Copies in 4096-byte chunks until filesize bytes are written or available() reports
			// 0. A read that returns -1 writes nothing.
			do {
				int len = filestream.read(buf);
				if(len > 0) {
					os.write(buf, 0, len);
					index += len;
				}
			} while(index < size && filestream.available() != 0);
			os.write(message2.getBytes());
			// Write end of multipart/form-data.
			os.flush();
			
			// Read response
			is = conn.getInputStream();

			Gdx.app.debug("FileUploader", "Read...");
			StringBuilder b = new StringBuilder();
			// Every chunk read is followed by '\n', and reading stops once available() reports 0.
			do {
				int len = is.read(buf);
				if(len > 0) {
					String line = new String(buf, 0, len);
					b.append(line).append('\n');
					Gdx.app.debug("FileUploader", line);
				}
			} while(is.available() != 0);
			Gdx.app.debug("FileUploader", "Upload took " + (TimeUtils.millis() - ms) + "ms");
			return new JSONObject(b.toString()).optString("status").equals("success");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try{os.close();}catch(Exception ex){}
			try{is.close();}catch(Exception ex){}
			try{filestream.close();}catch(Exception ex){}
		}
		
		return false;
	}
}
