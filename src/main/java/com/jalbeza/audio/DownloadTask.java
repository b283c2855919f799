/*
 * Downloads one file from downloadUrl into filePath/fileName on an AsyncTask worker thread, and
 * reports each stage to downloadListener as an Object array whose first element is one of the
 * DOWNLOAD_ codes. The caller sets downloadUrl, filePath, fileName and the listener before
 * execute; the varargs passed to execute are not read. Partial data is kept in a ".tmp" file and
 * resumed with an HTTP Range request, and a finished ".zip" is unpacked into filePath when
 * needUnZip is set. The static fields describe one current download: onPreExecute registers the
 * task, onPostExecute and onCancelled clear it, and cancelTask aborts both the HTTP call and the
 * task.
 */
package com.jalbeza.audio;

import android.os.AsyncTask;
import android.util.Log;

import com.jalbeza.util.Util;
import com.jalbeza.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask extends AsyncTask<String, Object, Void> {
    public static final int DOWNLOAD_START = 1;
    public static final int DOWNLOAD_PROGRESS = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_SUCCESS = 4;
    public static final int DOWNLOAD_FILE_EXIST = 5;
	public static final int DOWNLOAD_FINISH = 6;
	public static final Map<String, Object> paramMap = new HashMap<>();
    /**
     * Reset to 0 by cancelTask, on every error path and when an existing file is accepted; nothing
     * shown here raises it.
     */
    public static int downloadIndex = 0;
    public static boolean isDownloading = false;
    public static boolean isCancelling = false;
    /**
     * One-shot flag: it is cleared as soon as an unzip is attempted, so each setting applies to a
     * single zip file.
     */
    public static boolean needUnZip = false;
    public static DownloadTask theDownloadTask;
    /**
     * Held statically so that cancelTask, running on another thread, can abort the blocking
     * execute() or body read; a cancelled call makes those throw, which ends in the catch block
     * below.
     */
    public static Call downloadCall;
    /**
     * Set only on the success paths; onPostExecute sends DOWNLOAD_FINISH only when it is true.
     */
    private boolean downloadSuccess = false;
    public DownloadListener downloadListener;
    public String downloadUrl;
    public String filePath;
    public String fileName;

    /**
     * Runs on the UI thread for each publishProgress call and passes the array through unchanged:
     * values[1] is the percent for DOWNLOAD_PROGRESS, the Throwable for DOWNLOAD_ERROR, and absent
     * otherwise.
     */
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (downloadListener != null) {
            downloadListener.onDownloadStatus(values);
        }
    }

    /**
     * cancel(true) interrupts the worker and makes isCancelled() true, which stops the read loop;
     * isCancelling stays true until onCancelled resets it.
     */
    public static void cancelTask() {
        isCancelling = true;
        downloadIndex = 0;
        if (downloadCall != null && !downloadCall.isCanceled()) {
            downloadCall.cancel();
        }
        if (theDownloadTask != null) {
            theDownloadTask.cancel(true);
        }
    }

    /**
     * AsyncTask calls this only when the task was not cancelled, so DOWNLOAD_FINISH with the file
     * name always follows a DOWNLOAD_SUCCESS from the same run.
     */
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        isDownloading = false;
        theDownloadTask = null;
        if (downloadListener != null && downloadSuccess) {
        	downloadListener.onDownloadStatus(new Object[]{DOWNLOAD_FINISH, fileName});
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
        isDownloading = true;
        theDownloadTask = this;
    }

    /**
     * Called instead of onPostExecute after a cancel, so a cancelled run never sends
     * DOWNLOAD_FINISH.
     */
    protected void onCancelled(Void unused) {
        super.onCancelled(unused);
        isCancelling = false;
        isDownloading = false;
        theDownloadTask = null;
    }

    protected Void doInBackground(String... strArr) {
        long contentLength;
        downloadSuccess = false;
        try {
            File file = new File(filePath, fileName);
            if (file.exists()) {
                // An existing file counts as complete only if it passes the mp3 or zip check; any
                // other file is deleted below and fetched again.
                if (Util.isMp3File(filePath, fileName) || Util.isZipFile(filePath, fileName)) {
                    downloadIndex = 0;
                    if (fileName.endsWith(".zip") && needUnZip) {
                        needUnZip = false;
                        File unZipPath = new File(filePath);
                        List<File> unZipFiles = null;
                        try {
							unZipFiles = ZipUtils.unzipFile(file, unZipPath);
						} catch (IOException e) {
							Log.e("jalbeza", "unzip error:" + fileName, e);
						}
						if(unZipFiles == null) {
							// The bad zip is removed so that the next run downloads it again
							// rather than trying to unpack it again.
							file.delete();
							publishProgress(DOWNLOAD_ERROR, new Exception("Unzip file error."));
						} else {
							publishProgress(new Object[]{DOWNLOAD_SUCCESS});
							downloadSuccess = true;
						}
                    } else {
						publishProgress(new Object[]{DOWNLOAD_FILE_EXIST});
                    }
                    return null;
                }
                file.delete();
            }
            publishProgress(new Object[]{DOWNLOAD_START});
            File downloadDirectory = new File(filePath);
            if (!downloadDirectory.exists()) {
                downloadDirectory.mkdirs();
            }
            // The ".tmp" length is the resume offset: with 300000 bytes already held, the request
            // below carries "Range: bytes=300000-".
            File tmpFile = new File(filePath, fileName + ".tmp");
            if (tmpFile.exists()) {
                contentLength = tmpFile.length();
            } else {
                tmpFile.createNewFile();
                contentLength = 0;
            }
            // Opened in append mode so new bytes land after the ones already held.
            FileOutputStream fileOutputStream = new FileOutputStream(tmpFile, true);
			String url = downloadUrl;
			if(url == null){
				Log.e("jalbeza", url);
			}
            OkHttpClient okHttpClient = new OkHttpClient();
			Request.Builder requestBuilder = new Request.Builder().url(downloadUrl).tag("audio");
            if (contentLength > 0) {
                requestBuilder.addHeader("Range", "bytes=" + contentLength + "-");
            }
            downloadCall = okHttpClient.newCall(requestBuilder.build());
            Response response = downloadCall.execute();
            int code = response.code();
            // The 2xx range includes 206 Partial Content, the normal answer to a Range request.
            if (code >= 200 && code < 300) {
                // A server that ignores the Range answers 200 with the whole file, which starts the
                // tmp file again.
                if (code == 200 && contentLength > 0) {
                    fileOutputStream.getChannel().truncate(0);
                    contentLength = 0;
                }
                // The body length covers only the remaining bytes, so the bytes already held are
                // added back. A reply without a length (-1) gives no total and no progress.
                long bodyLength = response.body().contentLength();
                // Example: 300000 bytes held and a body length of 700000 give a total of 1000000.
                long totalBytesToRead = contentLength + bodyLength;
                InputStream inputStream = response.body().byteStream();
                if (inputStream != null) {
                    byte[] buf = new byte[4096];
                    while (true) {
                        int length = inputStream.read(buf);
                        // read returns -1 at end of stream; the loop also stops on 0.
                        if (length <= 0) {
                            break;
                        }
                        fileOutputStream.write(buf, 0, length);
                        contentLength += length;
                        if (bodyLength >= 0) {
                            // Example: once 200000 more bytes are written, contentLength is 500000
                            // and the percent is 100*500000/1000000 = 50; multiplying before
                            // dividing keeps whole percents below 1% of the size.
                            int percent = (int) ((100 * contentLength) / totalBytesToRead);
                            publishProgress(new Object[]{DOWNLOAD_PROGRESS, percent});
                        }
                        // Checked once per 4096-byte chunk, so a cancel takes effect within one
                        // chunk.
                        if (isCancelled()) {
                            break;
                        }
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    inputStream.close();
                }
                // If the loop stopped early or was cancelled, no status is published and the tmp
                // file stays in place for a later resume.
                if (!isCancelled() && (bodyLength < 0 || contentLength >= totalBytesToRead)) {
                    // Cleared first because File.renameTo is not guaranteed to replace an existing
                    // target.
                    if (file.exists()) {
                        file.delete();
                    }
                    boolean succeed = tmpFile.renameTo(file);
                    // A failed unzip sets succeed to false, so it is reported through the same
                    // DOWNLOAD_ERROR branch as a failed rename, and the renamed zip stays on disk.
                    if (fileName.endsWith(".zip") && needUnZip && succeed) {
                        needUnZip = false;
                        File unZipPath = new File(filePath);
                        List<File> unZipFiles = null;
                        try {
							unZipFiles = ZipUtils.unzipFile(file, unZipPath);
						} catch (IOException e) {
							Log.e("jalbeza", "unzip error:" + fileName, e);
						}
						if(unZipFiles == null) {
                        	succeed = false;
						}
                    }
					if(succeed){
						publishProgress(new Object[]{DOWNLOAD_SUCCESS});
						downloadSuccess = true;
					} else {
                        downloadIndex = 0;
                        publishProgress(new Object[]{DOWNLOAD_ERROR, new Exception("Rename file error.")});						
					}
                }
            } else {
                // For a non-2xx reply the ".tmp" file is left as it was, so a later run resumes
                // from the same offset.
                fileOutputStream.close();
                response.close();
                downloadIndex = 0;
                publishProgress(new Object[]{DOWNLOAD_ERROR, new Exception("audio server error:" + code)});
            }
        } catch (Throwable th) {
            // Catches network, file and cancel-induced failures alike; the ".tmp" file is not
            // removed here, so whatever was written stays for a resume.
            downloadIndex = 0;
            Log.e("jalbeza", this.filePath + "/" + this.fileName, th);
            publishProgress(new Object[]{DOWNLOAD_ERROR, th});
        }
        return null;
    }
}
