/*
 * Animates a live wallpaper: a background stretched to the screen, three cloud bitmaps drifting
 * left in a loop, a figure bobbing up and down, and a wide strip scrolling left as two copies
 * along the bottom. The engine constructor loads and scales every bitmap once and sets up Point
 * positions plus the swing offset. draw runs on the main Handler about every 10 ms while visible:
 * it updates swing, paints the background, then drawMovingParts paints and advances the clouds,
 * figure and strip. Visibility and surface callbacks start and stop that loop.
 */
package com.gardatix.jaihanuman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class DiwaliWallpaperService extends WallpaperService {

    /**
     * Static, so all engines share these; the constructor overwrites both from the display size
     * before anything reads them.
     */
    private static int hanumanBase=348;
    private static int hanumanX=180;

    @Override
    public Engine onCreateEngine() {
        return new MyWallpaperEngine();
    }

    /**
     * Fields are reused per use: for clouds x1,y1 is the draw position and index picks the bitmap
     * in cloudImages; for hanumanLimits x1 and y1 are the lower and upper swing limits and index is
     * the direction (0 up the screen, 1 down).
     */
    class Point{
        int x1,y1;
       int index;

        public void setIndex(int index){this.index=index;}
        public int getY1() {
            return y1;
        }

        public void setY1(int y1) {
            this.y1 = y1;
        }

        public int getX1() {
            return x1;
        }
        public int getIndex(){return index;}

        public void setX1(int x1) {
            this.x1 = x1;
        }

        public Point(int x1, int  y1, int index){
            this.x1=x1;
            this.y1=y1;
            this.index=index;
        }
    }

    private class MyWallpaperEngine extends Engine
    {

        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private boolean visible;
        Bitmap view;
        Point hanumanLimits;
        int viewWidth;
        Point viewPoint,viewPoint1;


        Bitmap background;


        public double displayHeight, displayWidth;
        public MyWallpaperEngine(){
            cloudImages.add(BitmapFactory.decodeResource(getResources(),R.drawable.badal1));
            cloudImages.add(BitmapFactory.decodeResource(getResources(),R.drawable.badal2));
            cloudImages.add(BitmapFactory.decodeResource(getResources(),R.drawable.badal3));

            Display display =
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            displayHeight=display.getHeight();
            displayWidth=display.getWidth();
             Bitmap back=BitmapFactory.decodeResource(getResources(),R.drawable.hanumanwall);
            int width = back.getWidth();
            int height = back.getHeight();

            // Width and height are scaled separately, so the background fills the display exactly
            // and its aspect ratio is not kept.
            float scaleWidth = (float) displayWidth / width;
            float scaleHeight = (float) displayHeight / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            background = Bitmap.createBitmap(back, 0, 0, width, height, matrix, true);

            view= BitmapFactory.decodeResource(getResources(),R.drawable.view1);
            viewWidth=view.getWidth();
            // displayHeight is cut to whole hundreds before multiplying, e.g. 1920 gives
            // 19*37 = 703, so the strip's top is at 1920 - 703 = 1217.
            int viewAreaHeight=(int)(displayHeight/100)*37;
            viewPoint=new Point(-200,(int)displayHeight-viewAreaHeight,0);
            // The second copy starts viewWidth-300 pixels right of the first, e.g. viewWidth 1000
            // puts them at -200 and 500.
            viewPoint1=new Point(viewWidth-500,(int)displayHeight-viewAreaHeight,0);

            Bitmap hanumanImage=BitmapFactory.decodeResource(getResources(),R.drawable.hanumanji);
            // For a 1080x1920 display this gives hanumanBase 556 and hanumanX 162.
            hanumanBase=(int)displayHeight*29/100;
            hanumanX=(int)displayWidth*15/100;
            // The swing limits are 10 pixels either side of the base, so the figure moves between
            // y = base-10 and base+10.
            hanumanLimits=new Point(hanumanBase-10,hanumanBase+10,0);
            int hanumanWidth = hanumanImage.getWidth();
            int hanumanHeight = hanumanImage.getHeight();
            int targetWidth=(int)displayWidth*56/100;
            int targetHeight=(int)displayHeight*43/100;
            // The figure is scaled to targetWidth x targetHeight, e.g. 604/250 gives 2.416, but
            // only when both factors enlarge it.
            float hanumanScaleWidth = (float) targetWidth/hanumanWidth;
            float hanumanScaleHeight = (float) targetHeight / hanumanHeight;
            if(hanumanScaleWidth>1&&hanumanScaleHeight>1) {
                Matrix hanumanMatrix = new Matrix();
                hanumanMatrix.postScale(hanumanScaleWidth, hanumanScaleHeight);
                hanuman = Bitmap.createBitmap(hanumanImage, 0, 0, hanumanWidth, hanumanHeight,
                        hanumanMatrix, true);
            }else{
                hanuman=hanumanImage;
            }
            // Index 2 appears twice, so the third and fourth clouds share the same bitmap.
            clouds=new ArrayList<Point>();
            clouds.add(new Point((int)displayWidth,150,0));
            clouds.add(new Point((int)displayWidth/2,200,1));
            clouds.add(new Point((int)displayWidth/5,100,2));
            clouds.add(new Point((int)displayWidth-100,400,2));

            // Starts the loop at once; draw posts the next frame only if visible is set.
            handler.post(drawRunner);
        }

        Bitmap hanuman;
        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                handler.post(drawRunner);
            } else {
                // Dropping the pending frame stops the loop until the wallpaper is shown again.
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

        }

        @Override
        public void onTouchEvent(MotionEvent event) {

        }

        /**
         * Pixel offset added to hanumanBase for the figure's y; it stays between -10 and +10.
         */
        int swing=0;
        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // Direction 0 lowers swing one step per frame until it reaches -10, then flips
                    // to 1; the second block raises it to +10 and flips back, e.g. at swing -10
                    // the flip and the first step up happen in the same frame.
                    if(hanumanLimits.getIndex()==0&&hanumanBase+swing>hanumanLimits.getX1()){
                      swing--;
                    }else if (hanumanBase+swing==hanumanLimits.getX1()){
                        hanumanLimits.setIndex(1);
                    }
                    if(hanumanLimits.getIndex()==1&&hanumanBase+swing<hanumanLimits.getY1()){
                        swing++;
                    }else if(hanumanBase+swing==hanumanLimits.getY1()){
                        hanumanLimits.setIndex(0);
                    }

                    canvas.drawBitmap(background,0, 0, null);
                    drawMovingParts(canvas);
                }
            } finally {
           try {
               if (canvas != null)
                   holder.unlockCanvasAndPost(canvas);
           }catch (Exception e)
           {

           }
            }
            // Clearing first keeps at most one pending frame, even when onVisibilityChanged has
            // already posted one.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, 10);
            }

        }

        List<Bitmap> cloudImages=new ArrayList<Bitmap>();
        List<Point> clouds;
        private void drawMovingParts(Canvas canvas){
            int count=clouds.size();
            for(int i=0;i<count;i++) {
                Point p = clouds.get(i);
                // The figure is drawn just before the fourth cloud, so that cloud passes in front
                // of it and the others behind.
                if (i == 3) {
                    canvas.drawBitmap(hanuman, hanumanX, hanumanBase+swing, null);
                }
                int x = p.getX1();
                // Each cloud moves 5 pixels left per frame; once at or below -500 it skips one
                // frame and restarts at the right edge.
                if (x > -500) {
                    p.setX1(x-5);
                    canvas.drawBitmap(cloudImages.get(p.getIndex()), x,p.getY1(),null);
                } else {
                    p.setX1((int) displayWidth);
                }
            }

            int x=viewPoint.getX1();
            int x1=viewPoint1.getX1();
            // The copy further right is drawn last, so it covers the other where they overlap.
            if(x>x1) {
                canvas.drawBitmap(view, x1, viewPoint1.getY1(), null);
                canvas.drawBitmap(view, x, viewPoint.getY1(), null);
            }
            else{
                canvas.drawBitmap(view, x, viewPoint.getY1(), null);
                canvas.drawBitmap(view, x1, viewPoint1.getY1(), null);
            }
            x=x-3;
            // Each copy moves 3 pixels left per frame and restarts at viewWidth-500 once it is
            // almost fully off the left edge.
            if(x<-viewWidth+30){
                viewPoint.setX1(viewWidth-500);
            }else
                viewPoint.setX1(x);

          x1=x1-3;
            if(x1<-viewWidth+30){
                viewPoint1.setX1(viewWidth-500);
            }else viewPoint1.setX1(x1);
        }
    }
}
