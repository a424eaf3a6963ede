/*
 * Stand-in for PhotoViewAttacher of the PhotoView library (com.github.chrisbanes.photoview), which
 * no package registry here serves. Only the member the app calls is written: attaching pinch zoom to
 * an ImageView. Two fingers scale the image around their focus point, one finger drags it.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;
    private Drawable fitted;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        fit();
        // The picture may be set after the attacher: it is fitted again whenever it changes.
        imageView.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (imageView.getDrawable() != fitted) {
                fit();
            }
            return true;
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                        scale *= factor;
                        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        PhotoViewAttacher.this.imageView.setImageMatrix(matrix);
                        return true;
                    }
                });
        imageView.setOnTouchListener(this);
    }

    /**
     * Fits the picture into the view, centred and unzoomed; zoom and drag then work on that matrix.
     */
    private void fit() {
        fitted = imageView.getDrawable();
        scale = 1f;
        matrix.reset();
        if (fitted != null && fitted.getIntrinsicWidth() > 0 && fitted.getIntrinsicHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, fitted.getIntrinsicWidth(), fitted.getIntrinsicHeight()),
                    new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
        }
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress() && scale > 1f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            imageView.setImageMatrix(matrix);
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }
}
