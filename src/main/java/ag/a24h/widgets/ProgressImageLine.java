/*
 * Draws a thin segmented progress strip, one segment per 4:3 image of a program, and steps a
 * slideshow in a separate ImageView as the progress crosses segment ends. setProgram must come
 * first: it supplies the program, the target ImageView and the image list, and onDraw draws
 * nothing until a program is set. The caller feeds progress through setLatPos and triggers
 * redraws. onDraw maps that value onto the strip. drawImage, called from onDraw, loads the next
 * image and rewinds progress to 0 when the cycle returns to the first image.
 */
package ag.a24h.widgets;

import ag.a24h.api.models.Program;
import ag.a24h.api.models.system.Image;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ProgressImageLine extends View {
    private static final String TAG = "ProgressImageLine";
    private Paint paint, paintActive;
    private Program nCurrentProduct;
    /**
     * Raw progress set by setLatPos; each segment spans 200 units, so a program with n images
     * covers 0 to n*200.
     */
    private int nLastPoss =-1;
    private Image[] images;
    /**
     * Counts segment ends reached; drawImage does nothing while it equals indexImage.
     */
    private long drawImageIndex = 0;
    private long lastLength;
    /**
     * Index of the image currently shown; it starts at -1 so the first drawImage call shows image
     * 0.
     */
    private int indexImage = -1;


    private ImageView mMainImage;
    private boolean isBurLoad = false;


    public ProgressImageLine(Context context) {
        super(context);
        init();
    }
    public ProgressImageLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ProgressImageLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#77ebebeb"));
        paint.setStyle(Paint.Style.FILL);
        Paint paintLine = new Paint();
        paintLine.setColor(Color.parseColor("#dd888888"));
        paintActive = new Paint();
        paintActive.setColor(Color.parseColor("#eeeeee"));
        paintActive.setStyle(Paint.Style.FILL);
        Paint paintRect = new Paint();
        paintRect.setStyle(Paint.Style.STROKE);
        paintRect.setColor(Color.parseColor("#eeeeee"));

    }

    public void setProgram(Program currentProduct, final ImageView mainImage) {
        nCurrentProduct = currentProduct;
        mMainImage = mainImage;
        images = currentProduct.getImages("4:3");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (nCurrentProduct == null) return;
        int offset = 10;
        if(offset > 0) offset = GlobalVar.scaleVal(offset);


        int countImage = images.length;
        if(countImage == 0) return;

        // Segment geometry on an unscaled 380-unit strip: with 4 images each segment is 95 units
        // and the gap is 9 before scaling, never less than 2 scaled units.
        int oneValueWidth = 380 / countImage ;
        int padding = oneValueWidth/10;
        padding = GlobalVar.scaleVal(padding);
        if(padding < GlobalVar.scaleVal(2))padding = GlobalVar.scaleVal(2);

        int max = countImage * 2 * 100;
        // Progress in strip units: with 4 images max is 800, so nLastPoss 400 gives posY
        // 400*380/800 = 190 before scaling, half the strip.
        int posY = GlobalVar.scaleVal(nLastPoss * 380 / max);
        long height = GlobalVar.scaleVal(4);

        for(int i = 0; i < images.length; i++) {
            // segment start and end (end shortened by the gap between segments)
            long line = GlobalVar.scaleVal(oneValueWidth * i);
            long lineTemp = GlobalVar.scaleVal(oneValueWidth * (i + 1));
            lineTemp = lineTemp - padding;
            if(lineTemp < posY) {
                canvas.drawRect(line + offset,-1 , offset + lineTemp + 1 , height+2, paintActive);

            }
            else {
                canvas.drawRect(offset + line,-1, lineTemp + offset + 1, height +2, paint);
                // lastLength lets the image switch fire once per progress value, so repeated
                // redraws at the same position do not advance the slideshow twice.
                if(lastLength != posY) {
                    lastLength = posY;
                    if(lineTemp == posY) {
                        drawImageIndex++;
                        drawImage();
                    }
                }
                // The segment that contains posY is first drawn inactive and then filled from its
                // start up to posY.
                if(line < posY && ((lineTemp+padding) > posY)) {
                    canvas.drawRect(offset + line, -1, offset + posY, height +2, paintActive);
                }

            }
        }
    }

    public void drawImage() {
        if(drawImageIndex == indexImage) return;
        if(images == null || images.length == 0) return;
        indexImage++;

        // Wraps around: with 3 images, index 2 becomes 3 and then 0. Reaching 0 rewinds progress
        // so the strip starts over.
        indexImage = indexImage%images.length;
        if(indexImage == 0) nLastPoss=0;
        String url = images[indexImage].src;
        // Requests a 400x300 rendition, scaled by GlobalVar.scaleVal, through query parameters
        // appended to the image URL.
        url += "?w=" + GlobalVar.scaleVal(400);
        url += "&h=" + GlobalVar.scaleVal(300);
        url += "&resize=true";
        Glide.with(getContext()).load(url).into(mMainImage);

    }

    public void setLatPos(int nLastPoss ) {
        this.nLastPoss = nLastPoss;
    }

}
