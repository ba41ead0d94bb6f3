/*
 * Keeps decoded, corner-rounded bitmaps in memory keyed by their file path, so loadBitmap decodes
 * a file only on a cache miss. Each bitmap that leaves the cache, whether evicted or replaced
 * under the same key, is recycled through entryRemoved, so a caller must not keep drawing a bitmap
 * after it may have dropped out of the cache.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

@SuppressLint("NewApi")
public class BitmapCache
extends LruCache
{
	/* 內部變數，初始化過一次為了效能最佳化。 */
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	// 回收由快取刪除的 Bitmap
	@Override
	protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
		recycleEvicted(evicted, (String) key, (Bitmap) oldValue, (Bitmap) newValue);
	}

	public BitmapCache(){
		// With no sizeOf override each entry counts as 1, so up to 256 bitmaps are kept before the
		// least recently used one is evicted.
		super(256);
		decodeOptions.inScaled = false;
		// Files are decoded at their own pixel size in the two-byte RGB_565 format, and
		// roundCorners then copies the result into ARGB_8888.
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	// 回收由快取刪除的 Bitmap
	protected void recycleEvicted(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){
		// This guard stops a bitmap that was already recycled elsewhere from being recycled a
		// second time.
		if(oldValue.isRecycled())return;
		oldValue.recycle();
	}

	// 使用指定的識別符取得快取的 bitmap。
	public Bitmap getFromMemory(String key){
		return (Bitmap)get(key);
	}

	// 載入點陣圖。
	//如果在緩存中找到指定的點陣圖，則直接訪問緩存而不進行新的載入。
	public Bitmap loadBitmap(String path){
		Bitmap bitmap;

		bitmap = (Bitmap)get(path);
		if(bitmap != null)return bitmap;

		// 如果指定的路徑中沒有檔案，則立即返回空值。
		if(!new File(path).exists())return null;

		try{
			Bitmap original = BitmapFactory.decodeFile(path, decodeOptions);
			bitmap = BitmapUtils.roundCorners(original);
			// The decoded original is only an intermediate, and the rounded copy is what gets
			// cached. If decoding gives null, roundCorners throws, and the method returns null
			// without caching anything.
			original.recycle();
		}catch(Exception e){
			return null;
		}
		
		// 將新載入的 bitmap 儲存到快取中。
		if(bitmap != null)put(path, bitmap);
		return bitmap;
	}
}
