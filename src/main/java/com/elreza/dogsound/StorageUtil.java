/*
 * True only when the external storage state is exactly MEDIA_MOUNTED, so a read-only mount counts
 * as not writable.
 */
package com.elreza.dogsound;

import android.os.Environment;

final class StorageUtil
{
	static boolean isWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
