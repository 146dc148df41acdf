/*
 * Deletes one file off the main thread, then passes the result of File.delete to a callback on the
 * main thread.
 */
package com.elreza.dogsound;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onResult(boolean didSucceed);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path given is deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean didSucceed)
	{
		callback.onResult(didSucceed);
	}
}
