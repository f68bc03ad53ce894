/*
 * Converts 2D positions between a top-left origin with y pointing down and a centred origin with y
 * pointing up, using the width and height held in the first two elements of objectSize.
 */
package com.telvato.marko.utils;

import com.qualcomm.vuforia.Vec2F;
import com.qualcomm.vuforia.Vec3F;
import com.telvato.marko.classes.Scale;
import com.telvato.marko.classes.Translation;

public class TransformUtils {

    public static Translation getCorrectTranslation(Translation translation, Scale s, Vec3F objectSize) {
        Translation correctTranslation = new Translation();

        float scaleX = Float.parseFloat(s.getX());
        float scaleY = Float.parseFloat(s.getY());
        float translationX = Float.parseFloat(translation.getX());
        float translationY = Float.parseFloat(translation.getY());

        float screenW = objectSize.getData()[0];
        float screenH = objectSize.getData()[1];

        // Shifts to the element's centre, then to the object's centre, and flips y; e.g.
        // translation 10,10, scale 20,20 and size 100,100 give -30 and 30. Non-numeric strings
        // make parseFloat throw.
        float newX = translationX + (scaleX / 2) - (screenW / 2);
        float newY = -(translationY + (scaleY / 2) - (screenH / 2));

        correctTranslation.setX("" + newX);
        correctTranslation.setY("" + newY);
        correctTranslation.setZ(translation.getZ());

        return correctTranslation;
    }

    public static Vec2F getCorrectPointTranslation(Vec3F translation, Vec3F objectSize) {
        float x = 0;
        float y = 0;

        float translationX = translation.getData()[0];
        float translationY = translation.getData()[1];

        float screenW = objectSize.getData()[0];
        float screenH = objectSize.getData()[1];

        // Only x and y are read; e.g. point -30,30 in size 100,100 gives 20,20, the same point in
        // top-left coordinates with y down.
        x = translationX + (screenW / 2);
        y = -(translationY - (screenH / 2));


        float[] data = new float[2];
        data[0] = x;
        data[1] = y;
        return new Vec2F(data);
    }
}
