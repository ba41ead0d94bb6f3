/*
 * Builds rounded-corner bitmaps. roundCorners masks any bitmap into a new ARGB_8888 copy, and the
 * two factory methods draw a screen-sized RGB_565 image, either blank or with a centered icon,
 * then pass it through roundCorners. Each factory recycles its intermediate bitmaps, so the caller
 * owns only the returned rounded copy.
 */
package com.dormevex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dormevex.engine.ScreenInfo;

public class BitmapUtils {
	
	// 對指定點陣圖的角進行圓化處理
	public static Bitmap roundCorners(Bitmap bitmap){
		int width, height;
		width  = bitmap.getWidth();
		height = bitmap.getHeight();

		Rect r1 = new Rect(0, 0, width, height);
		RectF r2 = new RectF(0, 0, width, height);
		// ARGB_8888 is needed so the area outside the rounded rectangle can stay transparent.
		Bitmap roundedCornerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundedCornerBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// 圓角半徑設定為點陣圖高度的 1/20。
		float roundPx = height / 20;
		// 圓角繪製
		canvas.drawRoundRect(r2, roundPx, roundPx, paint);
		// 以 SRC_IN 模式繪製原始點陣圖。
		// 只保留圓角矩形內的像素。
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, r1, r1, paint);

		return roundedCornerBitmap;
	}
	
	// 建立預設的點陣圖
	public static Bitmap createDefaultBitmap(){
		Bitmap bmpDefault, bmpRounded;
		// 產生螢幕大小的點陣圖。
		bmpDefault = Bitmap.createBitmap(ScreenInfo.getWidth(0), ScreenInfo.getHeight(0), Bitmap.Config.RGB_565);
		// 轉換為圓角圖像。
		bmpRounded = roundCorners(bmpDefault);
		// 刪除原始點陣圖並清空記憶體。
		bmpDefault.recycle();
		return bmpRounded;
	}
	
	// 從資源庫中建立圖示點陣圖。
	public static Bitmap createIconBitmap(Resources resource, int resId){
		try{
			Bitmap dest;
			Bitmap bmpRounded;
			
			int scrWidth  = ScreenInfo.getWidth(0);
			int scrHeight = ScreenInfo.getHeight(0);
			// 使用螢幕大小的點陣圖，並使螢幕變暗。
			dest = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(dest);
			// This opaque fill has 0x22 blue and zero red and green, and it is drawn before the
			// icon so it forms the background.
			canvas.drawARGB(0xFF, 0, 0, 0x22);
				
			Paint paint = new Paint();
			Bitmap src;
			Rect srcr;
			Rect destr;
			
			src = BitmapFactory.decodeResource(resource, resId);
				
			// 在中央繪製圖示。
			// 圖示大小為螢幕寬度的 1/4 的正方形。
			srcr = new Rect(0, 0, src.getWidth(), src.getHeight());
			int iw = scrWidth / 4;
			int ih = iw;
			// For example, on a 1080x1920 screen the icon is 270x270 at left 405, top 825, right
			// 675 and bottom 1095. The source is stretched to that square whatever its own size.
			destr = new Rect(
				(scrWidth - iw) / 2,
				(scrHeight - ih) / 2,
				(scrWidth - iw) / 2 + iw,
				(scrHeight - ih) / 2 + ih);
			paint.setAntiAlias(true);
			canvas.drawBitmap(src, srcr, destr, paint);
			// 刪除原始點陣圖並清空記憶體。
			src.recycle();
			// 轉換為圓角圖像。
			bmpRounded = roundCorners(dest);
			dest.recycle();
			return bmpRounded;
		}catch(Exception e){
			// Any failure, such as a resource that cannot be decoded, gives null instead of a
			// bitmap.
			return null;
		}
	}
}
