/*
 * Loads images through ResourceLoader and turns them into bitmaps, nine-patch drawables or plain
 * drawables. It then combines three of them into a pressed/normal/disabled StateListDrawable and
 * sets that as a view's background. One shared instance holds the application context, and every
 * loader returns null when that context is null or the data cannot be loaded. The nine-patch path
 * decodes padding from the bitmap's chunk before building the drawable. Errors while building a
 * state background are logged, and the view keeps its old background.
 */
package com.qihoo.gamecenter.sdk.suspend.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.qihoo.gamecenter.sdk.common.resource.ResourceLoader;
import com.qihoo.gamecenter.sdk.suspend.log.ErrorLogger;

    public class DrawableManager
    {
        /**
         * Holds the application context from the first getInstance call. If it is null, every
         * loader returns null.
         */
        private Context context;
        private static DrawableManager instance;
        
        /**
         * Creates the instance lazily; later calls ignore their context argument and get the same
         * object. A null context on the first call throws NullPointerException at
         * getApplicationContext.
         */
        public static DrawableManager getInstance(Context context) {
            if (instance == null)
            {
                instance = new DrawableManager(context.getApplicationContext());
            }

            return instance;
        }

        /**
         * Builds an int from four bytes, lowest first. The & 0xFF masks stop Java's signed bytes
         * from sign-extending into the higher bits, so bytes 0x01 0x02 0x00 0x00 give 0x0201 =
         * 513.
         */
        private static int readIntLittleEndian(byte[] chunk, int offset) {
            return (chunk[offset + 0] & 0xFF) | ((chunk[offset + 1] & 0xFF) << 8)
                   | ((chunk[offset + 2] & 0xFF) << 16) | ((chunk[offset + 3] & 0xFF) << 24);
        }

        /**
         * Reads four little-endian ints at offsets 12, 16, 20 and 24, in the order left, right,
         * top, bottom. A chunk shorter than 28 bytes throws ArrayIndexOutOfBoundsException.
         */
        public static void decodePadding(byte[] chunk, Rect padding) {
            padding.left = readIntLittleEndian(chunk, 12);
            padding.right = readIntLittleEndian(chunk, 16);
            padding.top = readIntLittleEndian(chunk, 20);
            padding.bottom = readIntLittleEndian(chunk, 24);
        }
        
        private DrawableManager(Context context)
        {
            if(context != null)
            {
                this.context = context;
            }
        }
        
        /**
         * Returns null when the bitmap cannot be loaded or has no chunk. Otherwise the chunk
         * drives both stretching and, through decodePadding, the content padding.
         */
        public NinePatchDrawable getNinePatchDrawable(int resourceId)
        {
            NinePatchDrawable ninePatchDrawable = null;
            Bitmap bm = getBitmap(resourceId);
            if(bm != null)
            {
                byte[] chunk = bm.getNinePatchChunk();
                // A plain image has no nine-patch chunk, and so no nine-patch drawable.
                if (chunk == null) {
                    return null;
                }
                Rect padding = new Rect();
                decodePadding(chunk, padding);
                Resources res = null;
                if(context != null)
                {
                    res = context.getResources();
                }
                ninePatchDrawable = new NinePatchDrawable(res, bm,chunk, padding, null);
            }
            return ninePatchDrawable;
        }
        
        /**
         * Returns null when context is null, when ResourceLoader yields null or zero bytes, or
         * when BitmapFactory cannot decode them.
         */
        public Bitmap getBitmap(int resourceId)
        {
            Bitmap bitmap = null;
            if(context != null)
            {
                byte[] imgData = ResourceLoader.loadBytes(context, "", resourceId);
                if (imgData != null && imgData.length > 0)
                {
                    bitmap = BitmapFactory.decodeByteArray(imgData,0, imgData.length);
                }
            }
            return bitmap;
        }
        
        public Drawable getDrawable(int resourceId)
        {
            Drawable drawable = null;
            if(context != null) 
            {
                drawable = ResourceLoader.loadDrawable(context, "", resourceId);
            }
            return drawable;
        }
        
        /**
         * Any exception is logged, and the view keeps its current background because setBackground
         * is the last step.
         */
        public void applyStateBackground(View view, int normalResId, int pressedResId,
                                                  int disabledResId)
        {

            try
            {
                Drawable nm = getDrawable(normalResId);
                Drawable pm = getDrawable(pressedResId);
                Drawable dm = getDrawable(disabledResId);

                StateListDrawable bg = new StateListDrawable();
                // StateListDrawable uses the first added set that the view's state satisfies, so
                // order matters. Pressed and enabled shows the pressed image, enabled and focused
                // shows it too, other enabled states show normal, and focused while disabled shows
                // pressed. Adding the plain enabled set first would hide the pressed image.
                bg.addState(new int[] {android.R.attr.state_pressed,
                                                                android.R.attr.state_enabled
                                                               },
                                                 pm);
                bg.addState(new int[] {android.R.attr.state_enabled,
                                                               android.R.attr.state_focused
                                                              },
                                            pm);
                bg.addState(new int[] {android.R.attr.state_enabled}, nm);
                bg.addState(new int[] {android.R.attr.state_focused},
                                      pm);
                // Only disabled, unfocused states reach the empty set. Without a disabled image
                // they have no entry and nothing is drawn.
                if (dm != null)
                {
                    // Empty set, else clause and all are different
                    // implementations of the same meaning.
                    bg.addState(new int[] {}, dm);
                }
                setBackground(view, bg);
            }
            catch (Exception e)
            {
                ErrorLogger.log("DrawableManager", e);
            }
        }
        
        /**
         * Uses the same state order as applyStateBackground, with images stretched and padded by
         * their chunks; does nothing when context is null.
         */
        public void applyNinePatchStateBackground(View view, int normalResId, int pressedResId, int disabledResId)
        {
            if(context != null) 
            {
                try
                {
                    NinePatchDrawable nm = getNinePatchDrawable(normalResId);
                    NinePatchDrawable pm = getNinePatchDrawable(pressedResId);
                    NinePatchDrawable dm = getNinePatchDrawable(disabledResId);
        
                    StateListDrawable bg = new StateListDrawable();
                    bg.addState(new int[] {android.R.attr.state_pressed,
                                                                    android.R.attr.state_enabled
                                                                   },
                                                     pm);
                    bg.addState(new int[] {android.R.attr.state_enabled,
                                                                   android.R.attr.state_focused
                                                                  },
                                                pm);
                    bg.addState(new int[] {android.R.attr.state_enabled}, nm);
                    bg.addState(new int[] {android.R.attr.state_focused},
                                          pm);
                    if (dm != null)
                    {
                        // Empty set, else clause and all are different
                        // implementations of the same meaning.
                        bg.addState(new int[] {}, dm);
                    }
                    setBackground(view, bg);
                }
                catch (Exception e)
                {
                    ErrorLogger.log("DrawableManager", e);
                }
            }
            
        }
        
        /**
         * Every background set by this class passes through here; view must not be null.
         */
        public void setBackground(View view, Drawable drawable)
        {
            view.setBackgroundDrawable(drawable);
        }
    }
