package mobi.cybelia.android.smartcontacts.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * An image kept to an oval, over an oval of a given colour.
 */
public class OvalColorImageView extends ImageView {

    public static final int DEFAULT_COLOR = Color.parseColor("#607D8B");

    public OvalColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }

    /**
     * Draws an oval of the colour behind the image; null takes the default colour.
     */
    public void setShapeColor(Integer color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color == null ? DEFAULT_COLOR : color);
        setBackground(oval);
    }
}
