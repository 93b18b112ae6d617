/*
 * Stand-in for ru.egslava.blurredview.BlurredImageView, which no registry here serves: an ImageView
 * that shows the bitmap it is given, box-blurred by the radius setRadius gets. See README.
 */
package ru.egslava.blurredview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlurredImageView extends ImageView {
    private Bitmap original;
    private float radius;

    public BlurredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        original = bitmap;
        super.setImageBitmap(blur(bitmap));
    }

    public void setRadius(float radius) {
        this.radius = radius;
        super.setImageBitmap(blur(original));
    }

    private Bitmap blur(Bitmap source) {
        int r = Math.round(radius);
        if (source == null || r < 1) {
            return source;
        }
        int w = source.getWidth(), h = source.getHeight();
        int[] in = new int[w * h], out = new int[w * h];
        source.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] sum = new int[4];
                int count = 0;
                for (int yy = Math.max(0, y - r); yy <= Math.min(h - 1, y + r); yy++) {
                    for (int xx = Math.max(0, x - r); xx <= Math.min(w - 1, x + r); xx++) {
                        int c = in[yy * w + xx];
                        for (int k = 0; k < 4; k++) {
                            sum[k] += (c >>> (8 * k)) & 0xFF;
                        }
                        count++;
                    }
                }
                int c = 0;
                for (int k = 0; k < 4; k++) {
                    c |= (sum[k] / count) << (8 * k);
                }
                out[y * w + x] = c;
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }
}
