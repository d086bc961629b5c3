package customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.pellaTia.apptc20.commons.R;

/**
 * Custom gridView che disegna il suo sfondo
 */
public class BookCaseView extends GridView {

    private Bitmap background;
    private int mShelfHeight;
    private int mShelfWidth;

    public BookCaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
        //Non possiamo cliccare su tutta la bookcase
        setClickable(false);
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.sfondo_bookcase);
        // The drawable must decode to a non-null bitmap, since its size is read right away.
        setBackground(bm);
        setFocusable(true);
    }

    public void setBackground(Bitmap bitmap) {
        background = bitmap;

        // Dimensioni dello scaffale
        mShelfWidth = bitmap.getWidth();
        mShelfHeight = bitmap.getHeight();

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Grab the first child (if we have one)
        View v;
        int firstTop = 0;
        if (getChildCount() > 0) {
            v = getChildAt(0);
            firstTop = v.getTop();
        }

        int width = mShelfWidth;
        int height = mShelfHeight;

        int w = getWidth();
        int h = getHeight();

        //Disegna lo sfondo a ripetizione, dal primo figlio fino in fondo
        Bitmap bm = background;

        int top = firstTop;

        int el = 180;
        el *= getContext().getResources().getDisplayMetrics().density;

        //Disegno un elemento di margine sotto
        int n = h + el;

        int off = 30;
        off *= getContext().getResources().getDisplayMetrics().density;
        // Tiles are 180dp apart, starting at the first child's top, so the shelves scroll with the
        // grid content; with no children they start at 0.
        while (top < n) {
            // Each tile is stretched to the full view width and drawn 30dp above its slot, so
            // consecutive tiles overlap by 30dp.
            int topF = top - off;
            int bottomF = top + el;
            canvas.drawBitmap(bm, null, new RectF(0, topF, w, bottomF), null);
            top += el;
        }
        // The background is painted before the children so the items appear on top of the shelves.
        super.dispatchDraw(canvas);
    }
}
