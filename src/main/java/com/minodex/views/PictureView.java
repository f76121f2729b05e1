/*
 * Draws a selectable picture. A first tap starts a selection animation that runs frame by frame,
 * and callers can instead show the finished selection or only the vote badge at once.
 * onSizeChanged derives every triangle size, start position and stroke width from the view size,
 * so nothing is placed correctly before the first layout. onDraw picks one branch from four flags
 * in priority order: removal, instant selection, animated selection, then instant bottom triangle.
 * The animation moves shared position fields by a fixed step each frame and calls invalidate until
 * each piece reaches its resting place. The bottom triangle, anchored at the lower-left corner,
 * carries the vote percentage; the top triangle and the border mark the selection.
 */
package com.minodex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.minodex.Constant;
import com.minodex.R;

public class PictureView extends ImageView{

    /**
     * Kept for resource lookups when the check-mark bitmaps are decoded.
     */
    Context context;
    private int id;

    //canvas dimensions
    private int canvas_width;
    private int canvas_height;

    /**
     * True while the picture counts as selected; set by a tap or by an instant selection, cleared
     * by drawNotSelected.
     */
    private boolean isPictureSelected=false;

    /**
     * Set by instantDrawSelect and left set, so every redraw repaints the finished selection
     * without animation until the removal frame clears it.
     */
    private boolean instantDrawSelectionFlag=false;

    /**
     * Once set, onDraw falls back to the settled bottom triangle whenever no selection branch
     * applies; drawSelectedAnimation also sets it once that triangle has landed.
     */
    private boolean instantDrawBottomTriangleFlag=false;

    //triangle on the top = picture is selected
    private int triangle_top_width;
    private int triangle_top_height;

    /**
     * Vertical offset of the top triangle; starts one triangle height above the view and moves
     * down to 0.
     */
    private int triangle_top_y;//y

    Path path_triangle_top;//path will hold the Triangles
    Paint paintTriangleTop;

    //triangle on the bottom = picture.. NOT selected
    //triangle on the bottom even when selected
    private int triangle_bottom_width;
    private int triangle_bottom_height;

    /**
     * Baseline of the bottom triangle; moves up until it equals canvas_height.
     */
    private int triangle_bottom_y;//y

    Path path_triangle_bottom;//path will hold the Triangles
    Paint paintTriangleBottom;

    //line
    private int line_width;//x

    /**
     * Border growth counters: line_top_x and line_right_y advance together first, then
     * line_bottom_x and line_left_y once the right line is past the bottom.
     */
    private int line_top_x;
    private int line_bottom_x;
    private int line_right_y;
    private int line_left_y;

    Paint paintLine;

    /**
     * Set by drawNotSelected so the next frame draws only the bottom triangle; cleared once that
     * triangle is settled.
     */
    private boolean removeSelection=false;

    //percentage text on the bottom triangle
    private int votePercent=-1;
    /**
     * Rebuilt by percentPaintParams on each draw that needs it, so it stays null until the first
     * such call.
     */
    private Paint paint_percent;


    public PictureView(Context context){
        super(context);
        init(context);
    }
    public PictureView(Context context, AttributeSet attrs){

        super(context,attrs);
        init(context);
    }

    public PictureView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        init(context);
    }

    /**
     * Runs from every constructor; only paints and paths are prepared here because sizes are
     * unknown until onSizeChanged.
     */
    private void init(Context context){

        this.context=context;

        line_top_x=0;
        line_bottom_x=0;
        line_right_y=0;
        line_left_y=0;

        //line setting
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(Color.parseColor("#ff25aae1"));
        paintLine.setStyle(Paint.Style.FILL_AND_STROKE);
        paintLine.setAntiAlias(true);

        //triangle top setting
        path_triangle_top = new Path();
        path_triangle_top.setFillType(Path.FillType.EVEN_ODD);
        paintTriangleTop = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTriangleTop.setColor(Color.parseColor(Constant.SELECTED_COLOR_TRIANGLE_TOP));
        paintTriangleTop.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTriangleTop.setAntiAlias(true);

        //triangle bottom setting
        path_triangle_bottom = new Path();
        path_triangle_bottom.setFillType(Path.FillType.EVEN_ODD);
        paintTriangleBottom = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTriangleBottom.setColor(Color.parseColor(Constant.SELECTED_COLOR_TRIANGLE_BOTTOM));
        paintTriangleBottom.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTriangleBottom.setAntiAlias(true);
    }

    /**
     * Sizes scale with the view: a 400 px wide view with a ratio of 5 gives an 80 px wide top
     * triangle. Every resize also moves both triangles back to their start positions.
     */
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        canvas_height = yNew;
        canvas_width = xNew;

        //triangle on the TOP is for the picture is selected (Blue and transparent)
        triangle_top_width = (int)(canvas_width/Constant.SELECTED_TRIANGLE_TOP_RATIO);
        triangle_top_height = (int)(canvas_height/Constant.SELECTED_TRIANGLE_TOP_RATIO);
        //starts hidden above the view
        triangle_top_y = -triangle_top_height;

        //triangle on the BOTTOM holds the vote percentage
        triangle_bottom_width = (int)(canvas_width/Constant.SELECTED_TRIANGLE_BOTTOM_RATIO);
        triangle_bottom_height = (int)(canvas_height/Constant.SELECTED_TRIANGLE_BOTTOM_RATIO);
        //starts hidden below the view
        triangle_bottom_y = triangle_bottom_height+canvas_height;

        //line
        line_width = (canvas_width/Constant.SELECTED_LINE_RATIO);

        // One width serves the border lines and both triangle outlines.
        paintLine.setStrokeWidth(line_width);
        paintTriangleTop.setStrokeWidth(line_width);
        paintTriangleBottom.setStrokeWidth(line_width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Removal takes priority over every other flag; with isPictureSelected false, the
        // animation method draws only the bottom triangle.
        if(removeSelection){

            instantDrawSelectionFlag = false;

            isPictureSelected=false;
            drawSelectedAnimation(canvas);
        }

        else if(instantDrawSelectionFlag){
            drawSelectedAnimationInstant(canvas);

            removeSelection=false;
            isPictureSelected=true;
        }

        else if(isPictureSelected){
            drawSelectedAnimation(canvas);
        }
        else if(instantDrawBottomTriangleFlag){
            drawBottomTriangleInstant(canvas);
        }

        //draw "V" sign on the triangle top or bottom
        int x = (canvas_width+canvas_width+canvas_width-triangle_top_width)/3;
        int y =  (triangle_top_height+0+0+0)/3;

        drawScaledVsign(canvas, x, y, false);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:

                //set selection to true and be animated
                if(!isPictureSelected) {

                    isPictureSelected = true;
                    instantDrawSelectionFlag=false;
                    invalidate();
                }
                break;
        }
        // Returning true for every event keeps the view receiving the rest of the gesture, so
        // ACTION_UP arrives.
        return true;
    }

    /**
     * Each path is reset before its contour is added, so a frame draws one triangle of each. While
     * isPictureSelected is false, as in a removal, only the bottom triangle is drawn.
     */
    private void drawSelectedAnimation(Canvas canvas) {

        // One step per frame on both axes, so the animation length depends on the frame count, not
        // on time.
        int draw_x = Constant.SELECTED_SPEED;
        int draw_y = Constant.SELECTED_SPEED;


        //draw bottom triangle
        path_triangle_bottom.reset();
        path_triangle_bottom.moveTo(triangle_bottom_width, triangle_bottom_y);//starting point
        path_triangle_bottom.lineTo(0,triangle_bottom_y);
        path_triangle_bottom.lineTo(0,-triangle_bottom_height+triangle_bottom_y);
        path_triangle_bottom.lineTo(triangle_bottom_width, triangle_bottom_y);
        path_triangle_bottom.close();

        canvas.drawPath(path_triangle_bottom, paintTriangleBottom);

        // Moves up one step per frame and snaps to canvas_height when the next step would
        // overshoot: with height 400, triangle height 80 and step 20, y goes 480, 460, 440, 420,
        // 400.
        if(triangle_bottom_y > canvas_height){

            triangle_bottom_y -= draw_y;

            if(triangle_bottom_y-draw_y < canvas_height)
                triangle_bottom_y = canvas_height;

            invalidate();
        }
        else{//final triangle on the bottom
            // Once settled, later frames can use the instant branch, and a pending removal is
            // complete.
            instantDrawBottomTriangleFlag = true;

            removeSelection=false;

            if (votePercent != -1) {
                int text_size=percentPaintParams(triangle_bottom_height);

                int x = text_size/2;
                int y = canvas_height-text_size;

                canvas.drawText(votePercent + "%", x, y,
                        paint_percent);
            }
        }


        // During removal isPictureSelected is false, so the top triangle and the border are
        // skipped.
        if(isPictureSelected) {
            //draw top triangle
            path_triangle_top.reset();
            path_triangle_top.moveTo(canvas_width - triangle_top_width, triangle_top_y);//starting point
            path_triangle_top.lineTo(canvas_width, triangle_top_y);
            path_triangle_top.lineTo(canvas_width, triangle_top_height + triangle_top_y);
            path_triangle_top.lineTo(canvas_width - triangle_top_width, triangle_top_y);
            path_triangle_top.close();

            canvas.drawPath(path_triangle_top, paintTriangleTop);

            //return from top to bottom
            if (triangle_top_y <= 0) {

                triangle_top_y += draw_y;
                if (triangle_top_y + draw_y > 0) {
                    triangle_top_y = 0;
                }
            }

            // The top line grows leftward from just past the right edge while the right line grows
            // downward, each by one step per frame.
            canvas.drawLine(canvas_width + line_width, 0, canvas_width - line_top_x, 0, paintLine);//top line

            canvas.drawLine(canvas_width, 0, canvas_width, line_right_y, paintLine);//right line

            if (line_right_y <= canvas_height) {
                line_top_x += draw_x;
                line_right_y += draw_y;
                invalidate();
            }

            canvas.drawLine(0, 0, 0, line_left_y, paintLine);//left line

            canvas.drawLine(canvas_width, canvas_height, canvas_width - line_bottom_x, canvas_height, paintLine);//bottom line

            // The second phase starts only after the right line passes the bottom: the left line
            // grows down and the bottom line grows leftward. Both operands are booleans, so &
            // gives the same result as &&.
            if (line_right_y > canvas_height & line_left_y < canvas_height) {
                line_bottom_x += draw_x;
                line_left_y += draw_y;
                invalidate();
            }

            //ANIMATION FINISHED
            if (line_left_y >= canvas_height) {
                int x = (canvas_width - triangle_top_width / 3);
                int y = ((triangle_top_height) / 3);

                drawScaledVsign(canvas, x, y, true);
            }
        }
    }

    //Used to draw The "V" sign on the triangle top or bottom
    private void drawScaledVsign(Canvas canvas, int x, int y, Boolean isFull) {

        int bitmapId = (isFull?R.drawable.selected_photo:R.drawable.unselected_photo);
        Bitmap scale_bitmap_v_sign = null;
        scale_bitmap_v_sign = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), bitmapId), canvas_width/6, canvas_width/6, true);
        canvas.drawBitmap(scale_bitmap_v_sign, x - (scale_bitmap_v_sign.getWidth() / 2),
                y - (scale_bitmap_v_sign.getHeight() / 3), null);
    }

    /**
     * Pins the triangle to its resting position whatever the animation progress. The text size is
     * computed before the vote check because that call also creates paint_percent.
     */
    private void drawBottomTriangleInstant(Canvas canvas) {

        triangle_bottom_y = canvas_height;

        //draw bottom triangle
        path_triangle_bottom.reset();
        path_triangle_bottom.moveTo(triangle_bottom_width, triangle_bottom_y);//starting point
        path_triangle_bottom.lineTo(0,triangle_bottom_y);
        path_triangle_bottom.lineTo(0,-triangle_bottom_height+triangle_bottom_y);
        path_triangle_bottom.lineTo(triangle_bottom_width, triangle_bottom_y);
        path_triangle_bottom.close();

        canvas.drawPath(path_triangle_bottom, paintTriangleBottom);

        int text_size = percentPaintParams(triangle_bottom_height);

        int x = text_size/2;
        int y = canvas_height-text_size;

        if (votePercent != -1) {
            canvas.drawText(votePercent + "%", x, y,
                    paint_percent);
        }
    }


    /**
     * Draws the finished selection in one frame: the settled top triangle, the bottom triangle
     * with its percentage, the full border and the selected check mark. The animation counters are
     * left untouched.
     */
    private void drawSelectedAnimationInstant(Canvas canvas) {

        //draw top triangle
        triangle_top_y = 0;

        path_triangle_top.reset();
        path_triangle_top.moveTo(canvas_width - triangle_top_width, triangle_top_y);//starting point
        path_triangle_top.lineTo(canvas_width, triangle_top_y);
        path_triangle_top.lineTo(canvas_width, triangle_top_height + triangle_top_y);
        path_triangle_top.lineTo(canvas_width - triangle_top_width, triangle_top_y);
        path_triangle_top.close();

         canvas.drawPath(path_triangle_top, paintTriangleTop);


        drawBottomTriangleInstant(canvas);

        //top line
        canvas.drawLine(canvas_width + line_width, 0, 0, 0, paintLine);

        //right line
        canvas.drawLine(canvas_width, 0, canvas_width, canvas_height, paintLine);

        //left line
        canvas.drawLine(0, 0, 0, canvas_height, paintLine);

        //bottom line
        canvas.drawLine(canvas_width, canvas_height, 0, canvas_height, paintLine);

        //V sign
        int x = (canvas_width+canvas_width+canvas_width-triangle_top_width)/3;
        int y =  (triangle_top_height+0+0+0)/3;

        drawScaledVsign(canvas, x, y, true);
    }

    /**
     * Moves the top triangle back above the view and zeroes the border counters, so the next tap
     * replays the animation from the start; the bottom triangle stays where it settled.
     */
    private void resetSelectionParams(){

        path_triangle_top.reset();
        path_triangle_bottom.reset();

        triangle_top_y = -triangle_top_height;

        line_top_x=0;
        line_right_y=0;
        line_bottom_x=0;
        line_left_y=0;
    }
    /**
     * Takes effect on the next draw unless a removal is pending, since removal takes priority in
     * onDraw.
     */
    public void instantDrawSelect() {

        instantDrawSelectionFlag=true;
        invalidate();
    }
    /**
     * Shown only while no removal or selection branch applies in onDraw.
     */
    public void instantDrawBottomTriangle(){

        instantDrawBottomTriangleFlag=true;
        invalidate();
    }

    /**
     * Clearing isPictureSelected here as well as in onDraw lets a tap start a fresh animation
     * right away.
     */
    public void drawNotSelected(){
        isPictureSelected=false;
        removeSelection=true;

        resetSelectionParams();
        invalidate();
    }
    /**
     * Does not invalidate; the new value shows on the next redraw.
     */
    public void setVotePercent(int votePercent){
        this.votePercent=votePercent;
    }

    /**
     * Text size is the triangle height divided by 4.5, truncated: a 90 px triangle gives 20 px
     * text, drawn with its baseline 20 px above the bottom edge and 10 px from the left.
     */
    private int percentPaintParams(int triangle_hight){

        int text_size = (int) (triangle_hight/4.5);

        paint_percent = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_percent.setColor(Color.parseColor("#FFFFFF"));
        paint_percent.setTextSize(text_size);
        paint_percent.setTypeface(Typeface.create("Helvetica",Typeface.BOLD));

        return text_size;
    }

    /**
     * The id is kept in this class's own field and is not passed to the superclass.
     */
    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}
