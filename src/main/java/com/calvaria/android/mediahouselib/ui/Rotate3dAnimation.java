package com.calvaria.android.mediahouselib.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view around its vertical (Y) axis between two angles, with a perspective camera. While
 * turning, the view also moves along Z by up to depthZ: away from the viewer when reverse is set,
 * back towards the viewer otherwise. Two halves (0 to 45 degrees with reverse, then 45 to 0 without)
 * give a card flip.
 */
public class Rotate3dAnimation extends Animation {
    
    private final float _fromDegrees;
    private final float _toDegrees;
    private final float _centerX;
    private final float _centerY;
    private final float _depthZ;
    private final boolean _reverse;
    private Camera _camera;
    
    /**
     * @param fromDegrees start angle
     * @param toDegrees end angle
     * @param centerX X of the rotation centre, in the view's pixels
     * @param centerY Y of the rotation centre
     * @param depthZ the furthest Z translation
     * @param reverse true moves away from the viewer as time goes on, false comes back
     */
    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        
        _fromDegrees = fromDegrees;
        _toDegrees = toDegrees;
        _centerX = centerX;
        _centerY = centerY;
        _depthZ = depthZ;
        _reverse = reverse;
    }
    
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        
        super.initialize(width, height, parentWidth, parentHeight);
        _camera = new Camera();
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        
        float degrees = _fromDegrees + ((_toDegrees - _fromDegrees) * interpolatedTime);
        float z = _reverse ? _depthZ * interpolatedTime : _depthZ * (1.0f - interpolatedTime);
        
        Camera camera = _camera;
        if (camera == null) {
            camera = new Camera();
            _camera = camera;
        }
        Matrix matrix = t.getMatrix();
        
        camera.save();
        camera.translate(0.0f, 0.0f, z);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        
        // Rotate around the centre rather than the top-left corner
        matrix.preTranslate(-_centerX, -_centerY);
        matrix.postTranslate(_centerX, _centerY);
    }
}
