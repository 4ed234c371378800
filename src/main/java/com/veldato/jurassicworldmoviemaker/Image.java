/*
 * Exposes Android bitmap drawing to Lua as a global "image" module, which is also marked as loaded
 * in package.loaded. Module functions create canvases and load, decode, measure and save images.
 * Canvases are Lua tables whose "object" field holds an ICanvas, and the shared "image.canvas"
 * metatable supplies their drawing methods. Images are plain tables whose "object" field holds an
 * IImage. Every function reads its Lua arguments from stack index 2 on, because LuaJava keeps the
 * called function at index 1, and Lua y coordinates grow upward and are flipped against the canvas
 * height.
 */
package com.veldato.jurassicworldmoviemaker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class Image {

	/**
	 * A loaded picture or a canvas snapshot; width and height are copied from the bitmap when the
	 * image is made.
	 */
	public static class IImage
	{
		public int width,height;
		public Bitmap bitmap;
	}

	/**
	 * State behind one Lua canvas table. makeImage sets bitmapShared, and path stays null until
	 * beginPath runs, so the path methods need beginPath first.
	 */
	public class ICanvas 
	{
		public boolean bitmapShared;
		public int width,height;
		public Bitmap bitmap;
		public Canvas canvas;
		public Paint paint;
		public Path path;
		// copy-on-write: detach from a bitmap that was handed out as an image, and draw on in the
		// copy with the same transform
		public void doingWrite()
		{
			if (bitmapShared) {
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888,true);
				Matrix matrix = canvas.getMatrix();
				canvas.setBitmap(bitmap);
				canvas.setMatrix(matrix);
				bitmapShared = false;
			}
		}
	}

	public Image(LuaState L)
	{
		// The module table stays on the stack while one copy becomes the global and
		// package.loaded.image is set to true; pop(2) drops loaded and package, so the table sits
		// at -1 for every setField(-2, ...) below.
		L.newTable();
		L.pushValue(-1);
		L.setGlobal("image");
		L.getGlobal("package");
		L.getField(-1,"loaded");
		L.pushBoolean(true);
		L.setField(-2,"image");
		L.pop(2);

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					// createCanvas(w, h [, canvas]) returns nothing for a width or height of zero
					// or less.
					int w = L.LcheckInteger(2);
					int h = L.LcheckInteger(3);
					if ((w <= 0) || (h <= 0))
					{
						Log.i("info","bad bitmap dimensions " + w + " " + h);
						return 0;
					}
					// An optional fourth argument is a canvas to reuse. It must match the
					// requested size, and its bitmap is erased to transparent, after leaving
					// behind one that makeImage handed out.
					if (this.L.getTop() > 3) {
						// toBoolean is false for nil, so passing nil as the fourth argument still
						// makes a new canvas. A reused canvas keeps its transform, paint settings
						// and path.
						if (L.toBoolean(4)) {
							this.L.getField(4, "object");
							ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
							this.L.pop(1);
							if ((canv.width != w) || (canv.height != h)) {
								Log.i("info", "input canvas dimensions do not match dimensions");
								return 0;
							}
							canv.doingWrite();
							canv.bitmap.eraseColor(Color.TRANSPARENT);
							this.L.pushValue(4);
							return 1;
						}
					}
					ICanvas canv = new ICanvas();
					canv.width = w;
					canv.height = h;
					canv.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					if (canv.bitmap == null)
						Log.i("info","could not create canvas bitmap");
					else {
						// A fresh canvas gets a Paint with default settings and no path.
						canv.canvas = new Canvas(canv.bitmap);
						canv.paint = new Paint();
						this.L.newTable();
						this.L.pushJavaObject(canv);
						this.L.setField(-2,"object");
						// Attaches the shared metatable, so canvas:drawImage(...) and the other
						// methods resolve through its __index.
						this.L.LgetMetatable("image.canvas");
						this.L.setMetaTable(-2);
						return 1;
					}
					return 0;
				}
			});
		} catch (Exception e) {
			// If pushing fails, the module table is popped and the constructor returns, so no
			// further functions and no canvas metatable are registered.
			Log.i("info","Cannot push function image.createCanvas" + e);
			L.pop(1);
			return;
		}
		L.setField(-2, "createCanvas");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					// The image and the canvas now hold the same Bitmap; the next drawing call on
					// the canvas copies it in doingWrite, so the image keeps the pixels it had at
					// this moment.
					canv.bitmapShared = true;
					IImage i = new IImage();
					i.width = canv.width;
					i.height = canv.height;
					i.bitmap = canv.bitmap;
					this.L.newTable();
					this.L.pushJavaObject(i);
					this.L.setField(-2,"object");
					return 1;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "makeImage"); 

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					// Returns two Lua numbers, width first.
					this.L.pushNumber(canv.width);
					this.L.pushNumber(canv.height);
					return 2;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "getCanvasDimensions"); 

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					IImage i = (IImage) this.L.toJavaObject(-1);
					this.L.pop(1);
					this.L.pushNumber(i.width);
					this.L.pushNumber(i.height);
					return 2;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "getDimensions"); 

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					// loadImage(name): a name starting with "/" is read as a file path and must be
					// a regular file, and any other name goes to BasicGLSurfaceview.readAsset.
					// Either way it returns nothing when the source is missing or does not decode.
					String fn = L.LcheckString(2);
					Bitmap bmp;
					if (fn.startsWith("/")) {
						try {
							File file = new File(fn);
							if (!file.isFile())
								return 0;
							bmp = BitmapFactory.decodeFile(fn);
						} catch (Exception e) {
							return 0;
						}
					} else {
						byte data[] = BasicGLSurfaceview.readAsset(fn);
						if (data == null)
							return 0;
						bmp = BitmapFactory.decodeByteArray(data,0,data.length);
					}
					if (bmp == null) {
						Log.i("info", "loadImage file not a bitmap file at " + L.LcheckString(2));
					} else {
						IImage i = new IImage();
						i.height = bmp.getHeight();
						i.width = bmp.getWidth();
						i.bitmap = bmp;
						this.L.newTable();
						this.L.pushJavaObject(i);
						this.L.setField(-2, "object");
						return 1;
					}
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "loadImage");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					// imageFromData(bytes) decodes the raw bytes of a Lua string and returns
					// nothing when argument 2 is not a string or does not decode.
					if (!L.isString(2))
						Log.i("info", "image from data not passed a string");
					else {
						byte[] data = L.toByteArray(2);
						Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bmp == null) {
							Log.i("info", "data not a bitmap");
						} else {
							IImage i = new IImage();
							i.height = bmp.getHeight();
							i.width = bmp.getWidth();
							i.bitmap = bmp;
							this.L.newTable();
							this.L.pushJavaObject(i);
							this.L.setField(-2, "object");
							return 1;
						}
					}
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "imageFromData");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					IImage i = (IImage) this.L.toJavaObject(-1);
					this.L.pop(1);
					// saveImage(image, path): only a ".png" suffix selects lossless PNG, and any
					// other name is written as JPEG at quality 90. Failures are logged, and
					// nothing is returned either way.
					String fn = L.LcheckString(3);
					try {
						FileOutputStream fos = new FileOutputStream(fn);
						if (fn.endsWith(".png"))
							i.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						else
							i.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						fos.close();
					} catch (Exception e) {
						Log.i("info","saveImage failed " + e);
					}
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "saveImage");

		L.pop(1);

		// The metatable indexes itself, so every function set on it below becomes a method of each
		// canvas table.
		L.LnewMetatable("image.canvas");
		L.pushValue(-1);
		L.setField(-2, "__index");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas c = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					// Copy-on-write happens before drawing. Optional arguments 6 and 7 give a
					// target size, and the image is scaled only when they are given and differ
					// from its own size. Unscaled example: with a canvas 100 tall, an image 20
					// tall and y 10, the top edge is 100 - 10 - 20 = 70, so y names the image's
					// bottom edge.
					c.doingWrite();
					this.L.getField(3, "object");
					IImage i = (IImage) this.L.toJavaObject(-1);
					this.L.pop(1);
					float x = (float) L.LcheckNumber(4);
					float y = (float) L.LcheckNumber(5);
					int w = 0;
					int h = 0;
					if (L.toBoolean(6))
					{
						w = (int)L.LcheckNumber(6);
						h = (int)L.LcheckNumber(7);
					}
					if (L.toBoolean(6) && ((w != i.width) || (h != i.height)))
					{
						Rect rect_src = new Rect(0,0,i.width, i.height);
						// Example: w 40, h 30, x 5 and y 10 on a canvas 100 tall give a
						// destination with left 5, top 60, right 45 and bottom 90.
						Rect rect_dst = new Rect((int)x,c.height - (int)y - h, (int)x + w,c.height - (int)y);
						c.canvas.drawBitmap(i.bitmap, rect_src, rect_dst, c.paint);
					} else {
						c.canvas.drawBitmap(i.bitmap, x, c.height - y - i.height, c.paint);
					}
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "drawImage");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					// Converts radians to degrees because Canvas.rotate takes degrees: π/2 becomes
					// 90. Transform calls change only the matrix, so they need no doingWrite.
					canv.canvas.rotate((float)(L.LcheckNumber(3) * 57.29577951307855));
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "rotate"); 

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					// Translates in the canvas's own top-down units, so y is not flipped here.
					canv.canvas.translate((float) L.LcheckNumber(3), (float) L.LcheckNumber(4));
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "translate"); 

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					// Starting a path discards the previous one; the moveTo, lineTo, arc, ellipse,
					// close, stroke and fill methods all use this field.
					canv.path = new Path();
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "beginPath"); 

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2, "object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					canv.path.close();
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "closePath");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2, "object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					canv.doingWrite();
					// The style is set on the shared paint and stays set, so it carries over to
					// later drawing that does not set its own.
					canv.paint.setStyle(Paint.Style.STROKE);
					canv.canvas.drawPath(canv.path, canv.paint);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "strokePath");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2, "object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					canv.doingWrite();
					canv.paint.setStyle(Paint.Style.FILL);
					canv.canvas.drawPath(canv.path, canv.paint);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "fillPath");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					float x = (float) L.LcheckNumber(3);
					float y = (float) L.LcheckNumber(4);
					// Flips y: on a canvas 100 tall, y 10 becomes 90.
					canv.path.moveTo(x, canv.height - y);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "moveToPoint");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					float x = (float) L.LcheckNumber(3);
					float y = (float) L.LcheckNumber(4);
					canv.path.lineTo(x, canv.height - y);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "lineToPoint");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					float w = (float) L.LcheckNumber(3);
					// The stroke width persists in the paint for all later strokes.
					canv.paint.setStrokeWidth(w);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "lineWidth");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					canv.doingWrite();
					canv.paint.setStyle(Paint.Style.FILL);
					// Covers the whole canvas with the current paint color.
					canv.canvas.drawPaint(canv.paint);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "fill");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					String fontName = L.LcheckString(3);
					// Size and typeface both persist in the paint and affect textWidth as well as
					// drawText.
					float fontSize = (float)L.LcheckNumber(4);
					canv.paint.setTextSize(fontSize);
					int fontStyle = Typeface.NORMAL;
					// family: default(null), san serif, serif, monospace
					Typeface tf = Typeface.SANS_SERIF;
					// A "-Bold" suffix selects the bold style. Names starting with "Helvetica" use
					// sans serif, and all others use serif.
					if (fontName.endsWith("-Bold"))
						fontStyle = Typeface.BOLD;
					if (!fontName.startsWith("Helvetica"))
						tf = Typeface.SERIF;
					canv.paint.setTypeface(Typeface.create(tf, fontStyle));
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "setFont"); 

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					String s = L.LcheckString(3);
					// Measures with the paint's current font and size, so setFont should come
					// first.
					float x = canv.paint.measureText(s);
					this.L.pushNumber(x);
					return 1;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "textWidth");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					canv.doingWrite();
					String s = L.LcheckString(3);
					float x = (float) L.LcheckNumber(4);
					float y = (float) L.LcheckNumber(5);
					canv.paint.setStyle(Paint.Style.FILL);
					// x and y locate the text baseline, with y flipped against the canvas height.
					canv.canvas.drawText(s,x,canv.height - y,canv.paint);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "drawText");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas c = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					// Components run from 0 to 1 and are truncated after scaling: 0.5 becomes 127
					// and 1 becomes 255. setARGB takes alpha first, which reorders the Lua
					// arguments.
					int r = (int)(L.LcheckNumber(3) * 255.0);
					int g = (int)(L.LcheckNumber(4) * 255.0);
					int b = (int)(L.LcheckNumber(5) * 255.0);
					int a = (int)(L.LcheckNumber(6) * 255.0);
					c.paint.setARGB(a,r,g,b);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "setColor"); 

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					float x = (float) L.LcheckNumber(3);
					float y = (float) L.LcheckNumber(4);
					float w = (float) L.LcheckNumber(5);
					float h = (float) L.LcheckNumber(6);
					float startAngle = (float) L.LcheckNumber(7);
					float sweep = (float) L.LcheckNumber(8);
					// Example: on a canvas 100 tall with y 30 and h 20, the rect spans 70 to 90
					// from the top, so in Lua's upward units y is the rect's upper edge. The
					// angles pass straight to arcTo in degrees, and arcTo draws a line from the
					// path's last point to the start of the arc.
					RectF r = new RectF(x,canv.height - y, x + w, canv.height - y + h);
					canv.path.arcTo(r, startAngle, sweep);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "addEllipticalArc");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					float x = (float) L.LcheckNumber(3);
					float y = (float) L.LcheckNumber(4);
					float w = (float) L.LcheckNumber(5);
					float h = (float) L.LcheckNumber(6);
					RectF r = new RectF(x,canv.height - y, x + w, canv.height - y + h);
					// A closed contour of its own: arcTo with a 360-degree sweep ends where it starts
					// and adds no ellipse.
					canv.path.addOval(r, Path.Direction.CW);
					return 0;
				}
			});
		} catch (Exception e) {}
		L.setField(-2, "ellipse");

		try {
			L.pushJavaFunction(new JavaFunction(L) {
				public int execute() throws LuaException {
					this.L.getField(2,"object");
					ICanvas canv = (ICanvas) this.L.toJavaObject(-1);
					this.L.pop(1);
					boolean newAA = L.toBoolean(3);
					// Read as a Lua boolean, so nil or a missing argument turns anti-aliasing off.
					canv.paint.setAntiAlias(newAA);
					return 0;
				}
			});
		} catch (Exception e) {}
		// The function is duplicated so it is registered under two names. setField(-3) stores the
		// copy as setAntialias, since the metatable sits below it, and then setField(-2) stores
		// the original as antialias.
		L.pushValue(-1);
		L.setField(-3, "setAntialias"); 
		L.setField(-2, "antialias"); 

		// Drops the metatable, which leaves the stack as it was before the constructor ran.
		L.pop(1);
	}
}
